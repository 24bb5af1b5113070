package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user.
 */
public class UserResponse {
    @SerializedName("data")
    private User data;

    public User getData() {
        return data;
    }

    public void setData(User data) {
        this.data = data;
    }

    /** The user resource. */
    public static class User {
        @SerializedName("id")
        private String id;

        @SerializedName("attributes")
        private Attributes attributes;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Attributes getAttributes() {
            return attributes;
        }

        public void setAttributes(Attributes attributes) {
            this.attributes = attributes;
        }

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
