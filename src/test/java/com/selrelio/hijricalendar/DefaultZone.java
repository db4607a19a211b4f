package com.selrelio.hijricalendar;

import org.junit.rules.ExternalResource;

import java.util.TimeZone;

/** Runs each test of a class in one default time zone, and gives the previous zone back after it. */
public class DefaultZone extends ExternalResource {
    private final TimeZone mZone;
    private TimeZone mSaved;

    public DefaultZone(TimeZone zone) {
        mZone = zone;
    }

    @Override
    protected void before() {
        mSaved = TimeZone.getDefault();
        TimeZone.setDefault(mZone);
    }

    @Override
    protected void after() {
        TimeZone.setDefault(mSaved);
    }
}
