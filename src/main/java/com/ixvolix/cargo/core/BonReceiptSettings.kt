/*
 * Holds the editable text lines and logo reference for the BON receipt, each with a built-in
 * default, and converts them to and from a flat JSONObject. asJson writes every property under a
 * key spelled exactly like the property, and fromJson reads those same keys back. A settings
 * object written by asJson and then read by fromJson therefore comes back equal, field for field.
 */
package com.ixvolix.cargo.core

import org.json.JSONObject

/**
 * Text fields and logo reference printed on the BON receipt.
 */
data class BonReceiptSettings(
    val company_name: String = "SAMPLE FREIGHT",
    val service_line_1: String = "GENERAL CARGO & PACKING",
    val service_line_2: String = "COMPRESSING SERVICE",
    val phone_1: String = "10000000001 (王先生)",
    val phone_2: String = "10000000002 (ANNA)",
    val address_cn: String = "示例市示例区示例路1号1号仓",
    val address_line_1: String = "Warehouse: No.1, No.1 Example Road",
    val address_line_2: String = "Example District, Example City, China",
    val french_service: String = "SERVICE en français: +8610000000003",
    val wechat_url: String = "https://u.wechat.com/EXAMPLE-WECHAT-ID?s=2",
    val whatsapp_url: String = "https://wa.me/message/EXAMPLEWHATSAPPID?src=qr",
    val legal_cn: String = "本公司拒收任何违禁品与仿牌货，如有因此被有关部门检查或没收，货物和法律问题由货主或供应商承担相应法律责任。",
    val legal_en: String = "We do not accept any prohibited items or counterfeit goods. If there is inspection or confiscation by relevant authorities, the goods and legal issues shall be the responsibility of the owner or supplier.",
    val receiving_note: String = "(确认非违禁品/仿牌货，并详读后页条款确认签字)",
    /** URL of the company logo; empty by default. */
    val logo_url: String = "",
    /** Version tag of the logo; empty by default. */
    val logo_version: String = "",
) {
    /**
     * Builds the object by chaining put calls, since each put returns the same JSONObject. Every
     * key must match the one fromJson reads, or that field silently reverts to its default on the
     * next load.
     */
    fun asJson(): JSONObject = JSONObject()
        .put("company_name", company_name)
        .put("service_line_1", service_line_1)
        .put("service_line_2", service_line_2)
        .put("phone_1", phone_1)
        .put("phone_2", phone_2)
        .put("address_cn", address_cn)
        .put("address_line_1", address_line_1)
        .put("address_line_2", address_line_2)
        .put("french_service", french_service)
        .put("wechat_url", wechat_url)
        .put("whatsapp_url", whatsapp_url)
        .put("legal_cn", legal_cn)
        .put("legal_en", legal_en)
        .put("receiving_note", receiving_note)
        .put("logo_url", logo_url)
        .put("logo_version", logo_version)

    /**
     * Keeps parsing on the type itself, so callers need no instance to read stored settings.
     */
    companion object {
        /**
         * Tolerant parse: missing fields fall through to defaults.
         */
        fun fromJson(json: JSONObject): BonReceiptSettings {
            // A default-constructed instance supplies each fallback, so defaults live only in the
            // constructor. For example, parsing {"phone_1":"123"} yields phone_1 "123", while
            // every other field, including the empty logo_url, keeps its default.
            val d = BonReceiptSettings()
            // Each field is read independently, so a partial or older JSON still loads. Adding a
            // property means adding it here and in asJson under the same key.
            return BonReceiptSettings(
                company_name = json.optString("company_name", d.company_name),
                service_line_1 = json.optString("service_line_1", d.service_line_1),
                service_line_2 = json.optString("service_line_2", d.service_line_2),
                phone_1 = json.optString("phone_1", d.phone_1),
                phone_2 = json.optString("phone_2", d.phone_2),
                address_cn = json.optString("address_cn", d.address_cn),
                address_line_1 = json.optString("address_line_1", d.address_line_1),
                address_line_2 = json.optString("address_line_2", d.address_line_2),
                french_service = json.optString("french_service", d.french_service),
                wechat_url = json.optString("wechat_url", d.wechat_url),
                whatsapp_url = json.optString("whatsapp_url", d.whatsapp_url),
                legal_cn = json.optString("legal_cn", d.legal_cn),
                legal_en = json.optString("legal_en", d.legal_en),
                receiving_note = json.optString("receiving_note", d.receiving_note),
                logo_url = json.optString("logo_url", d.logo_url),
                logo_version = json.optString("logo_version", d.logo_version),
            )
        }
    }
}
