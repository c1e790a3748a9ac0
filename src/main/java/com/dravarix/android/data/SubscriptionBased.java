/*
 * Runtime-retained annotation for types, which also declares a constant array of ten Model
 * subclasses.
 */
package com.dravarix.android.data;

import com.dravarix.android.models.Action;
import com.dravarix.android.models.AppFile;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Model;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Standard;
import com.dravarix.android.models.Task;
import com.dravarix.android.models.UserGroup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubscriptionBased {
    /**
     * Constant fields in an annotation type are implicitly public static final, so every reader
     * gets this same array instance, ordered from UserGroup to Task.
     */
    public static final Class<? extends Model>[] subscriptionBasedClasses = new Class[]{
            UserGroup.class,
            Standard.class,
            AppFile.class,
            Company.class,
            Contact.class,
            Audit.class,
            Plan.class,
            Action.class,
            ReqNote.class,
            Task.class};
}
