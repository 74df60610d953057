/*
 * Builds the district table: each group's names expand into one District with that group's sunrise
 * and sunset offsets, Dhaka is added with zero offsets, and the list is sorted by name. Lookups by
 * name search this list and fall back to Dhaka.
 */
package com.obtatra.wfsender.location

/**
 * The districts with their sunrise/sunset differences versus Dhaka, sorted by
 * name. [byName] returns [DHAKA] when the name is unknown.
 */
object Districts {

    /**
     * District.offsetText compares against this value with data-class equality, so any District
     * named Dhaka with zero offsets gets the Dhaka caption.
     */
    val DHAKA = District("Dhaka", 0, 0)

    // Districts sharing the same (sunrise, sunset) offsets.
    private val GROUPS: List<Triple<List<String>, Int, Int>> = listOf(
        Triple(listOf("Gazipur", "Shariatpur", "Madaripur", "Pirojpur", "Barishal", "Jhalokati", "Barguna"), 1, 1),
        Triple(listOf("Mymensingh", "Tangail", "Bagerhat", "Jamalpur", "Sherpur", "Manikganj"), 2, 2),
        Triple(listOf("Faridpur", "Gopalganj", "Sirajganj", "Narail", "Khulna"), 3, 3),
        Triple(listOf("Magura", "Rajbari", "Pabna"), 4, 4),
        Triple(listOf("Satkhira", "Kushtia", "Jashore", "Rangpur", "Jhenaidah"), 5, 5),
        Triple(listOf("Nilphamari", "Chuadanga", "Kurigram", "Gaibandha"), 6, 6),
        Triple(listOf("Rajshahi", "Bogura", "Meherpur", "Lalmonirhat"), 7, 7),
        Triple(listOf("Chapainawabganj", "Naogaon", "Natore"), 8, 8),
        Triple(listOf("Dinajpur", "Thakurgaon", "Panchagarh"), 6, 11),
        Triple(listOf("Narsingdi", "Narayanganj", "Munshiganj", "Chandpur"), -1, -1),
        Triple(listOf("Kishoreganj", "Patuakhali", "Bhola", "Lakshmipur"), -2, -2),
        Triple(listOf("Netrokona", "Cumilla", "Brahmanbaria"), -3, -3),
        Triple(listOf("Noakhali", "Feni", "Sunamganj", "Habiganj"), -4, -4),
        Triple(listOf("Chattogram"), -5, -5),
        Triple(listOf("Cox's Bazar", "Sylhet", "Moulvibazar"), -6, -6),
        Triple(listOf("Khagrachhari", "Rangamati", "Bandarban"), -7, -7),
    )

    /**
     * For example, the Dinajpur group yields Dinajpur, Thakurgaon and Panchagarh, each with
     * sunrise 6 and sunset 11.
     */
    val all: List<District> =
        (listOf(DHAKA) + GROUPS.flatMap { (names, rise, set) ->
            names.map { District(it, rise, set) }
        }).sortedBy { it.name }

    /**
     * Matching is exact, so a null name, different casing or extra spaces all return DHAKA.
     */
    fun byName(name: String?): District = all.find { it.name == name } ?: DHAKA
}
