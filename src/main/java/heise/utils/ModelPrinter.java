/*
 * Builds a debug string of any object's instance field values by reflection, for logging models
 * without a hand-written toString.
 */
package heise.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class ModelPrinter {

    private ModelPrinter() {
    }

    /** "ClassName{field=value, ...}" over the object's own and inherited instance fields. */
    public static String printCompleteObject(Object object) {
        if (object == null) return "null";
        StringBuilder builder = new StringBuilder(object.getClass().getSimpleName()).append('{');
        String separator = "";
        // Walks from the object's own class up the superclass chain and stops before Object, so
        // subclass fields come first.
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields and compiler-generated synthetic fields, such as an inner class's
                // outer reference, are left out.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                builder.append(separator).append(field.getName()).append('=');
                try {
                    field.setAccessible(true);
                    builder.append(field.get(object));
                } catch (Exception e) {
                    // A field that cannot be made accessible or read prints as '?', and the loop
                    // goes on with the next field.
                    builder.append('?');
                }
                // The separator turns into a comma only after the first field, giving for example
                // Point{x=1, y=2}.
                separator = ", ";
            }
        }
        return builder.append('}').toString();
    }
}
