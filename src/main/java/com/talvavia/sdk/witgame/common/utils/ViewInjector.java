/*
 * Fills fields annotated with ResInject from resources, for an Activity, Dialog or View. For an
 * Activity or Dialog, the class-level LayoutInject name is first resolved through ResourceHelper
 * and set as the content view. Fields are injected only after that, so view lookups can find the
 * inflated views. injectFields picks the context, collects the annotated fields and gives each one
 * a found view or a string. Lookup and assignment failures are printed per field and do not stop
 * the rest.
 */
package com.talvavia.sdk.witgame.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.common.res.ResourceHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class ViewInjector {

    public static void injectActivity(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }

        // Read from the runtime class. Without LayoutInject, neither the layout nor any field is
        // injected.
        LayoutInject annotation = activity.getClass().getAnnotation(LayoutInject.class);
        if (annotation != null) {
            int layoutId = new ResourceHelper(activity).getId(annotation.name());
            activity.setContentView(layoutId);
            injectFields(activity);
        }
    }

    public static void injectDialog(Dialog dialog) {
        if (dialog == null) {
            throw new NullPointerException("dialog is null");
        }

        LayoutInject annotation = dialog.getClass().getAnnotation(LayoutInject.class);
        if (annotation != null) {
            int layoutId = new ResourceHelper(dialog.getContext()).getId(annotation.name());
            dialog.setContentView(layoutId);
            injectFields(dialog);
        }
    }

    /**
     * There is no layout step: only the view's existing children are searched, so the view must
     * already hold its content.
     */
    public static void injectView(View view) {
        if (view == null) {
            throw new NullPointerException("view is null");
        }
        injectFields(view);
    }

    private static void injectFields(Object object) {
        Context context;
        // Anything other than a View, Dialog or Activity is ignored; all three callers pass one of
        // these types.
        if (!(object instanceof View)
                && !(object instanceof Dialog)
                && !(object instanceof Activity)) {
            return;
        } else {
            List<Field> fields = getAnnotatedFields(object.getClass());
            if (fields.size() == 0) {
                return;
            }

            int len = fields.size();
            if (object instanceof View) {
                context = ((View) object).getContext();
            } else if (object instanceof Dialog) {
                context = ((Dialog) object).getContext();
            } else {
                // An Activity is itself a Context, so it is used directly.
                context = (Activity) object;
            }
            ResourceHelper resourceHelper = new ResourceHelper(context);

            for (int i = 0; i < len; i++) {
                Field field = fields.get(i);
                field.setAccessible(true);
                ResInject injectAnnotation = field.getAnnotation(ResInject.class);
                if (injectAnnotation != null) {
                    if (injectAnnotation.name() != null
                            && !injectAnnotation.name().trim().isEmpty()
                            && injectAnnotation.type() != null) {
                        String injectType = injectAnnotation.type().value();
                        // The id comes from ResourceHelper by name, before the type is checked.
                        // The VIEW type looks the id up in the object's view tree and the STRING
                        // type reads a string; any other type leaves the field untouched.
                        int id = resourceHelper.getId(injectAnnotation.name());
                        Object result = null;
                        try {
                            Resources res = context.getResources();
                            if (ResInjectType.VIEW.value().equals(injectType)) {
                                if (object instanceof View) {
                                    result = ((View) object).findViewById(id);
                                } else if (object instanceof Dialog) {
                                    result = ((Dialog) object).findViewById(id);
                                } else if (object instanceof Activity) {
                                    result = ((Activity) object).findViewById(id);
                                }
                            } else if (ResInjectType.STRING.value().equals(injectType)) {
                                result = res.getString(id);
                            }
                            // A null result, such as a view id missing from the current layout,
                            // keeps the field's prior value rather than setting it to null. A
                            // failed set, for instance on a field whose type does not accept the
                            // value, is printed and the loop moves on.
                            if (result != null) {
                                field.set(object, result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects ResInject fields that have a non-blank name and a type, from the class and its
     * direct superclass only, subclass fields first. For C extends B extends A, fields declared in
     * A are not returned.
     */
    private static List<Field> getAnnotatedFields(Class clazz) {
        int len;
        List<Field> res = new ArrayList<Field>();
        Field[] fields = clazz.getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                // Made accessible here so that injectFields can later write private fields.
                field.setAccessible(true);
                ResInject injectAnnotation = field.getAnnotation(ResInject.class);
                if (injectAnnotation != null) {
                    if (injectAnnotation.name() != null
                            && !injectAnnotation.name().trim().isEmpty()
                            && injectAnnotation.type() != null) {
                        res.add(field);
                    }
                }
            }
        }

        Class superClazz = clazz.getSuperclass();
        if (superClazz != null) {
            fields = superClazz.getDeclaredFields();
            if (fields != null && fields.length > 0) {
                len = fields.length;
                for (int i = 0; i < len; i++) {
                    Field field = fields[i];
                    field.setAccessible(true);
                    ResInject injectAnnotation = field.getAnnotation(ResInject.class);
                    if (injectAnnotation != null) {
                        if (injectAnnotation.name() != null
                                && !injectAnnotation.name().trim().isEmpty()
                                && injectAnnotation.type() != null) {
                            res.add(field);
                        }
                    }
                }
            }
        }
        return res;
    }
}
