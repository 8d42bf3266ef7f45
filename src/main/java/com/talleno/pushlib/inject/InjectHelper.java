/*
 * Builds a new Dagger 1 graph on each call from PushModule, which names OEPushService as its only
 * injection target and has no provider methods.
 */
package com.talleno.pushlib.inject;

import android.content.Context;

import com.talleno.pushlib.OEPushService;

import dagger.Module;
import dagger.ObjectGraph;

/**
 * push库的依赖注入图 (Dagger 1)
 */
public class InjectHelper {

    public static ObjectGraph getInjectGraph(Context context) {
        return ObjectGraph.create(new PushModule());
    }

    @Module(injects = OEPushService.class)
    static class PushModule {
    }
}
