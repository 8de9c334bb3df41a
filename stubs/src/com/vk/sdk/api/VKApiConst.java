// Stand-in for the VK SDK's parameter names.
package com.vk.sdk.api;

public final class VKApiConst {
    public static final String FIELDS = "fields";
}
