/*
 * Builds data-deletion requests from two suppliers and sends them over the injected HTTP client,
 * turning each HTTP response into a processing state. Both public methods start from
 * buildRequestSource, which reads fid and aid lazily on each subscription. Status queries then
 * send them as GET parameters, while submissions POST a form body to the same endpoint. Responses
 * are optionally logged, wrapped in DataDeletionResponse and reduced to its state. Errors from URL
 * building or JSON parsing surface as errors of the returned Single.
 */
package com.quanedex.notepat.privacy;

import androidx.core.util.Pair;

import app.support.AppUtils;

import com.quanedex.notepat.utils.functional.Supplier;

import net.HttpClient;

import logging.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import io.reactivex.Single;

public class DataDeletionClient
{

    private final HttpClient httpClient;
    private final Supplier fidProvider;
    private final Supplier aidProvider;
    /**
     * May be null; every log call checks for null before use.
     */
    private final Logger logger;


    public DataDeletionClient(HttpClient httpClient, Supplier fidProvider, Supplier aidProvider, Logger logger)
    {
        this.httpClient = httpClient;
        this.fidProvider = fidProvider;
        this.aidProvider = aidProvider;
        this.logger = logger;
    }


    /**
     * Reads both suppliers only when the Single is subscribed, so each subscription picks up the
     * current ids; supplier results are cast to String.
     */
    private Single<DataDeletionRequest> buildRequestSource()
    {
        return Single.create(emitter -> {
            String fid = (String) fidProvider.get();
            String aid = (String) aidProvider.get();

            if (logger != null)
            {
                logger.log(String.format("[DaDeReSe] crDaDeReFrId fid:%s aid:%s", fid, aid));
            }

            emitter.onSuccess(new DataDeletionRequest(fid, aid));
        });
    }

    /**
     * Protected hook for the POST body; the default is the request's own form encoding.
     */
    protected String encodeRequest(DataDeletionRequest request)
    {
        return request.toFormBody();
    }

    public Single<DataDeletionRequest.ProcessingState> getDeletionStatus()
    {
        return buildRequestSource()
                .flatMap(request -> {
                    Map<String, String> paramMap = AppUtils.toMap(
                            Pair.create("fid", request.getFid()),
                            Pair.create("aid", request.getAid())
                    );
                    return httpClient.get(getEndpointUrl(), paramMap);
                })
                .map(response -> {

                    if (logger != null)
                    {
                        logger.log(String.format("[DaDeReSe] geDaDeReSt %d %s", response.code, response.body));
                    }

                    return new DataDeletionResponse(response);
                })
                .map(dataDeletionResponse -> dataDeletionResponse.getProcessingState());
    }

    /**
     * A non-null notepat.backend system property replaces the default https host, with
     * /notepad/ddr appended to it as is.
     */
    protected URL getEndpointUrl() throws MalformedURLException
    {
        String backend = System.getProperty("notepat.backend");
        return backend != null ? new URL(backend + "/notepad/ddr") : new URL("https", "notes-backend.example", "/notepad/ddr");
    }

    public Single<DataDeletionRequest.ProcessingState> submitDeletionRequest()
    {
        return buildRequestSource()
                .flatMap(request -> httpClient.post(getEndpointUrl(), encodeRequest(request)))
                .map(response -> {

                    if (logger != null)
                    {
                        logger.log(String.format("[DaDeReSe] reDaDe %d %s", response.code, response.body));
                    }

                    return new DataDeletionResponse(response);
                })
                .map(dataDeletionResponse -> dataDeletionResponse.getProcessingState());
    }
}
