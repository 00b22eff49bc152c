/*
 * Holds eighteen nullable subject values in constructor order. A second set of read-only names
 * each returns one of those values, plus a country that is always the same text. Nothing is copied
 * or checked, so a null field stays null through every getter joined to it.
 */
package ir.melbevex.vlm.vlm.pki

/**
 * The subject details that MainActivity reads from the Dart side's userData list. Tee.generateCSR
 * reads them under its own names, which the getters below join to the values set here.
 */
class UserData(
    val commonName: String?,
    val businessAgentFirstName: String?,
    val businessAgentLastName: String?,
    val businessAgentNationalId: String?,
    val businessAgentMobileNumber: String?,
    val businessAgentPosition: String?,
    val businessAgentNumber: String?,
    val businessName: String?,
    val businessPostCode: String?,
    val businessAddress: String?,
    val businessNationalId: String?,
    val businessRegistrationNumber: String?,
    val businessInternationalNumber: String?,
    val businessRegion: String?,
    val businessNumber: String?,
    val businessEmail: String?,
    val businessMobileNumber: String?,
    val businessTelephoneNumber: String?,
) {
    // No field holds the country, and its RDN may not be null.
    val country: String get() = "IR"
    val faFirstName: String? get() = businessAgentFirstName
    val faLastName: String? get() = businessAgentLastName
    /**
     * The la pair returns the very same agent first and last name as the fa pair.
     */
    val laFirstName: String? get() = businessAgentFirstName
    val laLastName: String? get() = businessAgentLastName
    val nationalCode: String? get() = businessAgentNationalId
    val mobileNo: String? get() = businessAgentMobileNumber
    val email: String? get() = businessEmail
    val state: String? get() = businessRegion
    /**
     * city gives the whole business address; there is no separate city field.
     */
    val city: String? get() = businessAddress
}
