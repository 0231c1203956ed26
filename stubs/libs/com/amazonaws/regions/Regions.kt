// Stand-in for AWS regions (AWS isn't reachable here): the region the app names.
package com.amazonaws.regions

enum class Regions { EU_WEST_1 }

class Region private constructor(val regions: Regions) {
    companion object {
        fun getRegion(regions: Regions) = Region(regions)
    }
}
