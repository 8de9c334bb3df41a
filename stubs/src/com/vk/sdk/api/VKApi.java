// Stand-in for the VK SDK's API methods: users().get answers with the user in stubs/vk-user.json, or
// in the file that the system property stubs.vk.user names, with the fields asked for.
package com.vk.sdk.api;

public final class VKApi {
    public static Users users() {
        return new Users();
    }

    public static final class Users {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest(parameters);
        }
    }
}
