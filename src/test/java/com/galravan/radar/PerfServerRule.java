package com.galravan.radar;

import com.galravan.radar.core.api.HttpUtil;

import org.junit.rules.TemporaryFolder;

import java.io.File;

import perfserver.PerfServer;

/**
 * The performance-server stand-in on loopback for one test, with radar.api.base pointed at it. data
 * is the folder it serves its config from and records what it receives into.
 */
public class PerfServerRule extends TemporaryFolder {
    public File data;
    public PerfServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        data = newFolder("perf");
        server = PerfServer.start(0, data);
        System.setProperty(HttpUtil.API_BASE_PROPERTY, server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(HttpUtil.API_BASE_PROPERTY);
        super.after();
    }
}
