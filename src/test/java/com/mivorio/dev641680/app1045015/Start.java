package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command, not a test (the normal test run leaves it out):
 * mvn -q test -Dtest=Start -Dstation=Radio264395
 * Starts the station's launcher activity from the manifest as Android would, with Robolectric as
 * the host, prints the texts shown on its screen and writes target/&lt;station&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String station = System.getProperty("station", "");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<String> stations = new ArrayList<>();
        String className = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            stations.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.equals(station) || name.endsWith("." + station)) {
                className = name;
            }
        }
        if (className == null) {
            fail("No launcher activity \"" + station + "\" in the manifest. Give one of -Dstation=" + stations);
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            fail(station + " is in the manifest but not in the build (it is still excluded in pom.xml).");
            return;
        }

        bindServices();
        Intent intent = new Intent(launcher).setClassName(context, className)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices((Application) context);
        View screen = controller.get().getWindow().getDecorView();

        System.out.println("== " + station);
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", station + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());

        controller.pause().stop().destroy();
    }

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** As Android does, a bound service is created and its own binder goes to the screen's connection. */
    private static void bindServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * Runs the services the screen started, each to its end, then delivers their broadcasts: a service
     * the screen is bound to gets the intent itself, any other (its playlist manager) is created for it.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices(Application app) throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Service service = boundService(started.getComponent());
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, started).create();
                    services.put(type, controller);
                }
                service = controller.get();
            }
            service.onStartCommand(started, 0, ++startId);
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The instance Robolectric created when the screen bound to the component, or null. */
    private static Service boundService(ComponentName component) {
        Object shadow = shadowOf(ShadowInstrumentation.getInstrumentation());
        Object bound = ReflectionHelpers.getField(shadow, "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
        Object record = records.get(component);
        return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
