package eu.cyravel.gis.j2m2024.job2map;

import android.content.SharedPreferences;

import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Robolectric keeps one class loader, and so the app's static state, for all tests of a run; Android starts
 * each app run in a new process. This drops what the app keeps process-wide (its singletons and the
 * shared preferences they hold, and WorkManager's instance with its database), so each test starts the app
 * as a fresh process would.
 */
final class FreshProcess {
    private FreshProcess() {}

    static void reset() throws Exception {
        ClassLoader loader = JApplication.class.getClassLoader();
        String dir = JApplication.class.getPackage().getName().replace('.', '/');
        Path pkg = new File(loader.getResource(dir + "/JApplication.class").toURI()).toPath().getParent();
        Path root = pkg.getRoot().resolve(pkg.subpath(0, pkg.getNameCount() - dir.split("/").length));
        List<String> names;
        try (Stream<Path> files = Files.walk(pkg)) {
            names = files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                    .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.')).collect(Collectors.toList());
        }
        for (String field : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String name : names) {
            Class<?> c = Class.forName(name, false, loader);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                boolean state = f.getType() == c || f.getType() == SharedPreferences.class;
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && state && c != JApplication.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        JApplication.setDataSyncRunning(false);
        // androidx keeps the file-provider roots in a static map: they belong to the last test's app dirs
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
