/*
 * Maps one HTTP response to a processing state, fixed at construction.
 */
package com.quanedex.notepat.privacy;

import android.text.TextUtils;

import net.HttpResponse2;

import org.json.JSONException;
import org.json.JSONObject;

public class DataDeletionResponse
{
    private final DataDeletionRequest.ProcessingState processingState;

    public DataDeletionResponse(HttpResponse2 responseObj) throws JSONException
    {
        // Status codes are checked first, so 400 and 404 win regardless of body; any other code is
        // judged by the body alone.
        if (responseObj.code == 400)
        {
            processingState = DataDeletionRequest.ProcessingState.PROCESSING_ERROR;
        } else if (responseObj.code == 404)
        {
            processingState = DataDeletionRequest.ProcessingState.NOT_SENT;
        } else if (TextUtils.isEmpty(responseObj.body))
        {
            processingState = DataDeletionRequest.ProcessingState.PROCESSING_ERROR;
        } else
        {
            // The "ps" field holds the ordinal of the processing state
            JSONObject jsonResponseObj = new JSONObject(responseObj.body);
            // For a body {"ps":2} this picks COMPLETE; a missing ps throws JSONException and a
            // value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            processingState = DataDeletionRequest.ProcessingState.values()[jsonResponseObj.getInt("ps")];
        }
    }

    public DataDeletionRequest.ProcessingState getProcessingState()
    {
        return processingState;
    }
}
