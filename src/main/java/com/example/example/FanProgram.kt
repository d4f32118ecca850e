package com.example.example

import com.google.gson.annotations.SerializedName

/**
 * Program, ktery je oznaceny jako oblibeny
 */
data class FanProgram 
(
    /**
     * ID pořadu
     */
    @SerializedName("program_id")
    var programId: String? = null,
    /**
     * ID přiřazeného příspěvku
     */
    @SerializedName("post_id")
    var postId: String? = null
)
