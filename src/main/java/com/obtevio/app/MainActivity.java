package com.obtevio.app;

import android.content.Intent;
import android.os.Bundle;

import c.w_2;

import d6.o_2;

import j.j_2;

import app.util.AppHelpers;

import t5.k_2;

import plugin.bridge.c_2;
import plugin.bridge.i_2;

public final class MainActivity extends k_2 {
    public static final int DEFAULT_VALUE;
    public o_2 homeWidgetChannel;
    public String pendingUri;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void a(c_2 engine) {
        engine.getClass();
        j_2 executor = engine.c;
        t5.j_2 foreground = M;
        if (foreground == null) {
            foreground = (t5.j_2) p().C("flutter_fragment");
        }
        if (foreground == null || !foreground.j0.g) {
            AppHelpers.registerPlugins(engine);
        }
        new o_2((i_2) executor.r, "com.obtevio.app/orientation").K(new k6.o_2(3));
        o_2 channel = new o_2((i_2) executor.r, "com.obtevio.app/home_widget");
        channel.K(new w_2(7, this));
        // Until this runs, homeWidgetChannel is null, and handleIntent keeps the URI in pendingUri
        // instead of sending it.
        this.homeWidgetChannel = channel;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        handleIntent(getIntent(), false);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this one.
        setIntent(intent);
        handleIntent(intent, true);
    }

    public final void handleIntent(Intent intent, boolean fromNewIntent) {
        String dataString;
        if (intent == null || (dataString = intent.getDataString()) == null || !(dataString.startsWith("oana://") || dataString.startsWith("obtevio://"))) {
            return;
        }
        o_2 channel = this.homeWidgetChannel;
        // Launch intents, and intents arriving before the channel exists, are stored in
        // pendingUri, overwriting any earlier one. Only later intents are sent at once.
        if (!fromNewIntent || channel == null) {
            this.pendingUri = dataString;
        } else {
            channel.w("onOpenAnioDate", dataString, (Object) null);
        }
    }
}
