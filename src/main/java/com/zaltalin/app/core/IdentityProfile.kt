/*
 * Models a user's identity verification state, flattened from nested JSON by fromJson. uuid,
 * fullname and tier sit at the top level, while the tier 2, 3 and 4 fields come from sub-objects
 * under "profile". tier4Locked follows tier 3's verified flag.
 */
package com.zaltalin.app.core

import org.json.JSONObject

data class IdentityProfile(
    val uuid: String,
    val fullname: String,
    val tier: Int,
    val tier2Email: String,
    val tier2Verified: Boolean,
    val tier2VerifiedAt: Long?,
    val tier3Verified: Boolean,
    val tier3VerifiedAt: Long?,
    val tier3ConsentGiven: Boolean,
    val tier4Status: String,
    val tier4IdType: String,
    val tier4IdNumber: String,
    val tier4Note: String,
) {
    // Tier 4 stays locked until tier 3 is verified.
    val tier4Locked get() = !tier3Verified

    companion object {
        fun fromJson(obj: JSONObject): IdentityProfile {
            // If "profile" or a tier sub-object is absent, each ?. chain yields null and the elvis
            // default applies: verified false, status "none", strings empty.
            val p = obj.optJSONObject("profile")
            val t2 = p?.optJSONObject("tier_2")
            val t3 = p?.optJSONObject("tier_3")
            val t4 = p?.optJSONObject("tier_4")
            // A verified_at of 0, negative or absent becomes null, so 1700000000 is kept but 0
            // gives no timestamp.
            return IdentityProfile(
                uuid = obj.optString("uuid", ""),
                fullname = obj.optString("fullname", ""),
                tier = obj.optInt("tier", 1),
                tier2Email = t2?.optString("email", "") ?: "",
                tier2Verified = t2?.optBoolean("verified", false) ?: false,
                tier2VerifiedAt = t2?.optLong("verified_at", 0)?.takeIf { it > 0 },
                tier3Verified = t3?.optBoolean("verified", false) ?: false,
                tier3VerifiedAt = t3?.optLong("verified_at", 0)?.takeIf { it > 0 },
                tier3ConsentGiven = t3?.optBoolean("consent_given", false) ?: false,
                tier4Status = t4?.optString("status", "none") ?: "none",
                tier4IdType = t4?.optString("id_type", "") ?: "",
                tier4IdNumber = t4?.optString("id_number", "") ?: "",
                tier4Note = t4?.optString("note", "") ?: "",
            )
        }
    }
}
