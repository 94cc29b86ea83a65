/*
 * main hands its arguments over through the system properties and runs App with JUnitCore. App
 * builds the launch intent, prints any permission request and every started activity, and then
 * turns each input line into a method call. For each call it converts the text arguments, invokes
 * the method and idles the main looper. Android log output goes to standard output and failure
 * traces to standard error; the exit code is 0 only when App passed.
 */
package com.zalroren.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorvanix.appsflyer.AppsFlyer;
import com.dorvanix.firebase.Firebase;
import com.dorvanix.sdkmanager.NotificationPermissionHelper;
import com.dorvanix.sdkmanager.UnityActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches UnityActivity under Robolectric and plays Unity's part, calling the bridges
 * named on each line of standard input (class, method, arguments, split by tabs) as the game's C#
 * scripts do. Arguments: the launch link, if any, and key=value launch extras.
 * Not a *Test, so surefire skips it.
 */
public class Main {
    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the arguments go through the JVM's properties.
        System.getProperties().put("start.args", args);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(App.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        /**
         * Only these classes can be called, and the first field of an input line must equal one's
         * simple name, such as AppsFlyer.
         */
        private static final List<Class<?>> BRIDGES = Arrays.asList(
                UnityActivity.class, AppsFlyer.class, Firebase.class, NotificationPermissionHelper.class);

        @Test
        public void run() throws Exception {
            // Sends every Android Log line, including those of the SDK classes, straight to
            // standard output.
            ShadowLog.stream = System.out;
            String[] launchArgs = (String[]) System.getProperties().get("start.args");
            Intent launch = new Intent(Intent.ACTION_MAIN);
            for (String arg : launchArgs) {
                if (arg.matches("[\\w.]+=.*")) {
                    // Splitting at the first = lets the value contain more of them: q=a=b gives
                    // key q and value a=b.
                    launch.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                } else {
                    launch.setData(Uri.parse(arg));
                }
            }
            ActivityController<UnityActivity> controller =
                    Robolectric.buildActivity(UnityActivity.class, launch).setup();
            UnityActivity activity = controller.get();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) {
                System.out.println("permission request " + asked.requestCode + ": " + Arrays.toString(asked.requestedPermissions));
            }
            printStarted(activity);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    // The -1 limit keeps trailing empty fields, so a line ending in a tab passes
                    // an empty string as its last argument.
                    call(activity, line.split("\t", -1));
                }
            }
            controller.pause().stop().destroy();
        }

        private void call(UnityActivity activity, String[] fields) {
            Method method = find(fields);
            if (method == null) {
                System.out.println("error: no such method: " + String.join(" ", fields));
                return;
            }
            try {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // find matched the parameter count to fields.length - 2, so fields[i + 2]
                    // always exists.
                    String text = fields[i + 2];
                    // Context parameters get the launched activity whatever the text says. Int
                    // text is parsed, and a NumberFormatException is printed below as an error.
                    // Intent parameters get null, and any other type is given the raw string.
                    args[i] = Context.class.isAssignableFrom(types[i]) ? activity
                            : types[i] == int.class ? (Object) Integer.parseInt(text)
                            : types[i] == Intent.class ? null : text;
                }
                // Static methods need no target. UnityActivity's instance methods run on the
                // launched activity, and those of other bridges on what their getInstance returns.
                Object target = Modifier.isStatic(method.getModifiers()) ? null
                        : method.getDeclaringClass() == UnityActivity.class ? activity
                        : method.getDeclaringClass().getMethod("getInstance").invoke(null);
                // getDeclaredMethods also returns private methods, which cannot be invoked without
                // this.
                method.setAccessible(true);
                Object result = method.invoke(target, args);
                // Runs the work the call posted to the main looper, such as SDK callbacks, so its
                // logs and started activities show before the next line is read.
                shadowOf(Looper.getMainLooper()).idle();
                if (method.getReturnType() != void.class) {
                    System.out.println("returned: " + result);
                }
            } catch (Exception e) {
                // invoke wraps a bridge's own exception in InvocationTargetException, so the cause
                // is printed when there is one.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            printStarted(activity);
        }

        /** Each activity started since the last look; for a chooser, also the intent it wraps. */
        private static void printStarted(Activity activity) {
            // getNextStartedActivity removes each intent it returns, so each start is printed
            // once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + describe(started));
                if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                    System.out.println("  chooser for: " + describe(started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)));
                }
            }
        }

        /** The method of that class with that name, taking as many arguments as the line gives. */
        private Method find(String[] fields) {
            for (Class<?> bridge : BRIDGES) {
                if (fields.length < 2 || !bridge.getSimpleName().equals(fields[0])) {
                    continue;
                }
                for (Method method : bridge.getDeclaredMethods()) {
                    // The first method matching both name and count is used; getDeclaredMethods
                    // has no set order, so overloads with the same count are not told apart.
                    if (method.getName().equals(fields[1]) && method.getParameterCount() == fields.length - 2) {
                        return method;
                    }
                }
            }
            return null;
        }

        private static String describe(Intent intent) {
            return "action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                    + " package=" + intent.getPackage() + " extras=" + intent.getExtras();
        }
    }
}
