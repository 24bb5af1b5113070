/*
 * Models the signed-in user's JSON:API document. The Document base is typed with User, a resource
 * whose id and type come from ResourceObject and whose attributes carry first name, last name and
 * e-mail under snake_case keys. Each field stays null when the response omits its key.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user.
 */
public class UserResponse extends Document<UserResponse.User> {
    /** The user resource. */
    public static class User extends ResourceObject<User.Attributes> {
        /** The user's name and e-mail. */
        public static class Attributes {
            @SerializedName("first_name")
            private String firstName;

            @SerializedName("last_name")
            private String lastName;

            @SerializedName("email")
            private String email;

            public String getFirstName() {
                return firstName;
            }

            public void setFirstName(String firstName) {
                this.firstName = firstName;
            }

            public String getLastName() {
                return lastName;
            }

            public void setLastName(String lastName) {
                this.lastName = lastName;
            }

            public String getEmail() {
                return email;
            }

            public void setEmail(String email) {
                this.email = email;
            }
        }
    }
}
