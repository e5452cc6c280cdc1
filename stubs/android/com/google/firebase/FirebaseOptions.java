// Stand-in for Firebase's FirebaseOptions (not served by Maven Central): the project settings of
// a Firebase app.
package com.google.firebase;

public class FirebaseOptions {
    private String projectId, applicationId, apiKey, gcmSenderId;

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static class Builder {
        private final FirebaseOptions options = new FirebaseOptions();

        public Builder setProjectId(String projectId) {
            options.projectId = projectId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            options.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            options.apiKey = apiKey;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            options.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Returns the builder's own object, which later setters change; Firebase builds a new one
         * per call.
         */
        public FirebaseOptions build() {
            return options;
        }
    }
}
