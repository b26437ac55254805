/*
 * Reflects over the public int fields of the four nested classes listed and looks each value up in
 * the application's Resources under Robolectric.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** R.java stays the app's R: each id it gives resolves to its own name in the loaded resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyLayoutMenuStringAndIdResolvesToItsName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // A field fails when its value resolves to another entry name, with class and field in the
        // message.
        for (Class<?> type : new Class<?>[]{R.layout.class, R.menu.class, R.string.class, R.id.class}) {
            for (Field f : type.getFields()) {
                int id = f.getInt(null);
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getName(), res.getResourceEntryName(id));
                // The type check catches an id whose entry name matches but which belongs to a
                // different resource type.
                assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
            }
        }
    }
}
