/*
 * Requests the profile from the social endpoint with an empty JSON body.
 */
package com.dalvanix.jialian

internal fun profileFetchSocial(): org.json.JSONObject {
    return Api.social("/profile/get", org.json.JSONObject())
}
