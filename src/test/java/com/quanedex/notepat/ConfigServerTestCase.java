package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceManager;

import net.HttpClient;

import org.junit.After;
import org.junit.Before;

import server.ConfigServer;

/** Runs the web config's server for a test class; the address the app forms for it points at this machine. */
public abstract class ConfigServerTestCase extends AppTestCase {
    protected ConfigServer server;

    @Before
    public void startConfigServer() throws Exception {
        server = new ConfigServer();
        System.setProperty("notepat.config.url", server.url());
    }

    @After
    public void stopConfigServer() {
        server.close();
        System.clearProperty("notepat.config.url");
    }

    /** Gives the config server the JSON it serves, as its operator would. */
    void serve(String json) throws Exception {
        assertEquals(200, new HttpClient().post(java.net.URI.create(server.url()).toURL(), json).blockingGet().code);
    }

    /** The web source comes first, as a config with {"atoCfg":{"tp":"wf"}} fetched before leaves it stored. */
    void webSourceFirst() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("tp", "wf").commit();
    }
}
