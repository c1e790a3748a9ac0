/*
 * Wraps a ParseUser with profile accessors, user-group relation handling and static session
 * helpers. Sign-up and login run in the background and report through an AsyncCall. On success
 * they subscribe to a push channel named after the user's object id. The profile setters run input
 * through IOUtil, and the email also becomes the username. Changes to the profile or groups are
 * written only by updateProfile.
 */
package com.dravarix.android.models;

import android.text.TextUtils;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.IOUtil;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SignUpCallback;

import java.util.List;

public class User {

    private final ParseUser mParseUser;

    public User() {
        mParseUser = new ParseUser();
    }

    public User(ParseUser parseUser) {
        mParseUser = parseUser;
    }

    public AsyncCall<User> signUp() {
        // The call is returned at once; the callback sets its result later with the error and this
        // user.
        final AsyncCall<User> call = new AsyncCall<>();
        mParseUser.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // Subscribes only when sign-up succeeded. The push channel is named after the
                // user's object id.
                if (e == null && getDataObject().getObjectId() != null) {
                    ParsePush.subscribeInBackground("parse_user_channel_" + getDataObject().getObjectId());
                }
                call.setResult(e, User.this);
            }
        });
        return call;
    }

    public String getFullName() {
        String firstName = mParseUser.getString("firstName");
        String lastName = mParseUser.getString("lastName");
        // The space and last name are added only when the last name is non-empty.
        return firstName + (TextUtils.isEmpty(lastName) ? "" : " " + lastName);
    }

    /**
     * The boolean is boxed from getBoolean, so it is false, never null, when the key is unset.
     */
    public Boolean isProFeaturesAvailable() {
        return mParseUser.getBoolean("proFeaturesAvailable");
    }

    public Boolean isCloudFeaturesAvailable() {
        return mParseUser.getBoolean("cloudFeatureAvailable");
    }

    public String getFirstName() {
        return mParseUser.getString("firstName");
    }

    public void setFirstName(String firstName) {
        mParseUser.put("firstName", IOUtil.ensureValidText(firstName));
    }

    public String getLastName() {
        return mParseUser.getString("lastName");
    }

    public void setLastName(String lastName) {
        mParseUser.put("lastName", IOUtil.ensureValidText(lastName));
    }

    public String getEmail() {
        return mParseUser.getEmail();
    }

    /**
     * The same validated value is set as both email and username, so the user name passed to login
     * is the email.
     */
    public void setEmail(String email) {
        String validEmail = IOUtil.ensureValidEmail(email);
        mParseUser.setEmail(validEmail);
        mParseUser.setUsername(validEmail);
    }

    public String getUserName() {
        return mParseUser.getUsername();
    }

    public void setPassword(String password) {
        mParseUser.setPassword(IOUtil.ensureValidText(password));
    }

    /**
     * Only changes the relation locally; updateProfile performs the save.
     */
    public void addToGroup(UserGroup... groups) {
        if (groups == null) return;

        ParseRelation<ParseObject> relation = mParseUser.getRelation("userGroups");
        for (UserGroup group : groups) {
            relation.add(group.getDataObject());
        }
    }

    public void removeGroup(UserGroup group) {
        if (group == null) return;

        mParseUser.getRelation("userGroups").remove(group.getDataObject());
    }

    public AsyncCall<List<UserGroup>> getUserGroup() {
        return UserGroup.getAll(mParseUser.getRelation("userGroups").getQuery());
    }

    public ParseUser getDataObject() {
        return mParseUser;
    }

    public void updateProfile() {
        mParseUser.saveInBackground();
    }

    public static AsyncCall<User> login(String userName, String password) {
        final AsyncCall<User> call = new AsyncCall<>();
        ParseUser.logInInBackground(userName, password, new LogInCallback() {
            @Override
            public void done(final ParseUser parseUser, ParseException e) {
                // Subscribes only when a user came back. A User wrapping null is still passed with
                // the error, so callers must check the error.
                if (parseUser != null) {
                    ParsePush.subscribeInBackground("parse_user_channel_" + parseUser.getObjectId());
                }
                call.setResult(e, new User(parseUser));
            }
        });
        return call;
    }

    /**
     * Throws when no session exists, whereas getCurrentUser returns null.
     */
    public static User getCurrentUserOrThrow() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if(parseUser != null) {
            return new User(parseUser);
        }
        throw new RuntimeException("User not available.");
    }
    public static User getCurrentUser() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            return new User(parseUser);
        }
        return null;
    }

    public static boolean isUserLoggedIn() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        // A cached user alone is not enough; the session must also be authenticated.
        return parseUser != null && parseUser.isAuthenticated();
    }

    public static void logout() {
        ParseUser.logOut();
    }

    public static AsyncCall<User> forgotPassword(String email) {
        final AsyncCall<User> call = new AsyncCall<>();
        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                // No user is ever produced, so only the error carries meaning.
                call.setResult(e, null);
            }
        });
        return call;
    }
}
