/*
 * Keeps the element type of ArrayList<String> for Gson, which a class literal would erase.
 */
package jp.telrolix.vplayer.free.Control

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<ArrayList<String>>()
