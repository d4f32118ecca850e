package com.example.example

import com.google.gson.annotations.SerializedName

/**
 * API odpovědi pro seznam zaznamu z nasledujicich poradu
 */
data class ComingSoonProgramResponse (
   /**
    * Pole nadcházejících programů
    */
   @SerializedName("programs")
   var comingSoonPrograms : ArrayList<ComingSoonProgram> = ArrayList()
)
