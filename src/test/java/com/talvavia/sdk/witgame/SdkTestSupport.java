package com.talvavia.sdk.witgame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talvavia.platform.PlatformServer;
import com.talvavia.sdk.witgame.common.utils.ToastUtils;
import com.talvavia.sdk.witgame.data.DataManager;
import com.talvavia.sdk.witgame.util.SdkConfigReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * What the SDK's tests share: the platform server stand-in at the address the app's settings
 * give, fresh SDK singletons, and waiting for answers that come back on the main looper.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Starts the server stand-in where the manifest's SHUNBGN_API_URL points, knowing the app's game. */
    public static PlatformServer startServer(Context context) throws Exception {
        PlatformServer server = PlatformServer.start(new URL(SdkConfigReader.readApiUrl(context)).getPort());
        server.addGame(SdkConfigReader.getCpId(context), SdkConfigReader.getGameId(context), "trk-" + SdkConfigReader.getGameId(context));
        return server;
    }

    /** Replaces the SDK's and the data store's singletons with new ones and drops the shared toast, as in a new process. */
    public static void resetSingletons() throws Exception {
        Class<?> holder = Class.forName(TalvaviaSdkImpl.class.getName() + "$InstanceHolder");
        Constructor<TalvaviaSdkImpl> constructor = TalvaviaSdkImpl.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = holder.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        Field data = DataManager.class.getDeclaredField("instance");
        data.setAccessible(true);
        data.set(null, null);
        Field toast = ToastUtils.class.getDeclaredField("toast");
        toast.setAccessible(true);
        toast.set(null, null);
    }

    /** Runs the main looper until the condition holds (answers arrive from a worker thread). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
