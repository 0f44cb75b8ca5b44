/*
 * Gathers helpers around video requests: an id from the wall clock, a keyword screen for prompts,
 * a random sample prompt, and maps from a length option index to a length and to a cost.
 * isContainNSFW reads the isOpenNsfw switch and the is_18_years preference, then matches the
 * lower-cased prompt against nsfwList or nsfwList18. When the chosen list is empty it falls back
 * to the built-in list from getNsfwData or getNsfw18Data. getRealVideoLength and getWillCostVideo
 * share the index scheme 0 to 3, so one option index gives a matching length and cost.
 */
package com.prirara.ai.android.utils

import com.prirara.ai.android.app.App
import com.prirara.ai.android.cons.isOpenNsfw
import com.prirara.ai.android.cons.nsfwList
import com.prirara.ai.android.cons.nsfwList18
import kotlin.random.Random

object DataUtils {

    /**
     * Milliseconds since the epoch, so two calls within the same millisecond return equal ids.
     */
    fun getMyId() = System.currentTimeMillis()

    /**
     * Always false while isOpenNsfw() is off. The is_18_years preference picks which word list is
     * used. A stored value of another type reads as false.
     */
    fun isContainNSFW(prompt: String): Boolean {
        if (!isOpenNsfw) return false
        val is18 = App.prefs.pull("is_18_years", false)
        if (is18) {
            // Fall back to the built-in word list when none was supplied
            var list = if (nsfwList18.isEmpty()) {
                getNsfw18Data()
            } else {
                nsfwList18
            }
            var isContainNsfw: Boolean = false
            // Walks the list from its last entry to its first and stops at the first hit. An empty
            // list leaves the result false. The match is a plain substring test, so "bare" also
            // hits "barely".
            for (i in list.size - 1 downTo 0) {
                // Both sides are lower-cased, which makes the test case-insensitive: the entry
                // "Missionary" becomes "missionary" and matches the prompt "A Missionary church".
                isContainNsfw = prompt.lowercase().contains(list[i].lowercase())
                if (isContainNsfw) break
            }
            return isContainNsfw
        } else {
            var list = if (nsfwList.isEmpty()) {
                getNsfwData()
            } else {
                nsfwList
            }
            // In this branch the word "sundress" itself is left out before matching; the rest of the
            // prompt is still checked. The is_18_years branch has no such exemption.
            val text = prompt.lowercase().replace("sundress", "")
            var isContainNsfw: Boolean = false
            for (i in list.size - 1 downTo 0) {
                // Example: "nude sundress" becomes "nude " after the removal and still matches
                // "nude".
                isContainNsfw = text.contains(list[i].lowercase())
                if (isContainNsfw) break
            }
            return isContainNsfw
        }

    }

    /**
     * Default list for the branch without is_18_years. Entries with capitals only match because
     * isContainNSFW lower-cases them. Multi-word entries need the same spacing in the prompt.
     * Because "nude" is a substring of "nudes" and "nuder", those longer entries never change the
     * result.
     */
    fun getNsfwData() = arrayListOf(
        "partial",
        "semi-nude",
        "nudity",
        "nuder",
        "nude",
        "nudist",
        "nudes",
        "bare",
        "seminude",
        "uncovered",
        "exposed",
        "bareness",
        "naked",
        "denudation",
        "disrobe",
        "eroticism",
        "genital",
        "genitals",
        "erotica",
        "lustily",
        "topless",
        "erotic",
        "lustful",
        "nsfw",
        "undressing",
        "undressed",
        "bare breasts",
        "bare ass",
        "big boobs",
        "dick",
        "venery",
        "coition",
        "fuck",
        "coitus",
        "sexual",
        "sexual intercourse",
        "sex",
        "eros",
        "make love",
        "vagina",
        "vaginal",
        "hickeys",
        "lesbian",
        "gay",
        "cums",
        "schlong",
        "illegal drug",
        "narcotic",
        "narcotics",
        "poison",
        "racism",
        "masturbate",
        "massive schlong",
        "thong",
        "spanked",
        "moan",
        "speaking rudely",
        "bad language",
        "violence",
        "pornographic",
        "cheating on",
        "moaning",
        "masturbating",
        "anal sex",
        "blowjob",
        "sexy",
        "porno",
        "porn",
        "pornography",
        "uncensored",
        "nuditas",
        "Missionary",
        "Doggy Style",
        "Cowgirl",
        "Reverse Cowgirl",
        "Spooning",
        "69 (Sixty-Nine)",
        "Lotus",
        "Scissors",
        "Standing",
        "Face Sitting",
        "Butterfly",
        "Yab Yum",
        "Crab Walk",
        "Prone Bone",
        "Leap Frog",
        "Legs Up",
        "T-Bone",
        "Bridge",
        "Wheelbarrow",
        "Golden Gate",
        "The Eagle",
        "The Anvil",
        "The Pinball Wizard",
        "The Pretzel Dip",
        "The Butter Churner"
    )

    /**
     * Fallback for the is_18_years branch. It holds the same entries, in the same order, as
     * getNsfwData. As shown, the two branches differ only in the sundress removal and in which
     * supplied list they prefer.
     */
    fun getNsfw18Data() = arrayListOf(
        "partial",
        "semi-nude",
        "nudity",
        "nuder",
        "nude",
        "nudist",
        "nudes",
        "bare",
        "seminude",
        "uncovered",
        "exposed",
        "bareness",
        "naked",
        "denudation",
        "disrobe",
        "eroticism",
        "genital",
        "genitals",
        "erotica",
        "lustily",
        "topless",
        "erotic",
        "lustful",
        "nsfw",
        "undressing",
        "undressed",
        "bare breasts",
        "bare ass",
        "big boobs",
        "dick",
        "venery",
        "coition",
        "fuck",
        "coitus",
        "sexual",
        "sexual intercourse",
        "sex",
        "eros",
        "make love",
        "vagina",
        "vaginal",
        "hickeys",
        "lesbian",
        "gay",
        "cums",
        "schlong",
        "illegal drug",
        "narcotic",
        "narcotics",
        "poison",
        "racism",
        "masturbate",
        "massive schlong",
        "thong",
        "spanked",
        "moan",
        "speaking rudely",
        "bad language",
        "violence",
        "pornographic",
        "cheating on",
        "moaning",
        "masturbating",
        "anal sex",
        "blowjob",
        "sexy",
        "porno",
        "porn",
        "pornography",
        "uncensored",
        "nuditas",
        "Missionary",
        "Doggy Style",
        "Cowgirl",
        "Reverse Cowgirl",
        "Spooning",
        "69 (Sixty-Nine)",
        "Lotus",
        "Scissors",
        "Standing",
        "Face Sitting",
        "Butterfly",
        "Yab Yum",
        "Crab Walk",
        "Prone Bone",
        "Leap Frog",
        "Legs Up",
        "T-Bone",
        "Bridge",
        "Wheelbarrow",
        "Golden Gate",
        "The Eagle",
        "The Anvil",
        "The Pinball Wizard",
        "The Pretzel Dip",
        "The Butter Churner"
    )

    /**
     * Sample prompts for getRandomTip, returned exactly as written, brackets included.
     */
    private fun getTipsData() = arrayListOf(
        "A tiny,realistic,cat,walking on the human palm, blinking ,calling,shaking hands(((full body))),((( plan view))),(((top down view))),super realistic",
        "A large iron sickle that emits a purple aura and with a dark background",
        "Burning and demonical cyber scull jumps out from mystic lake, from under water, in lot water splahes",
        "At the heart of a frozen tundra, a majestic yeti roams through a landscape of ice and snow. The wind howls through the icy peaks, and the snowflakes swirl around the yeti's towering form. Its fur blends seamlessly with the winter landscape, providing camouflage as it moves with surprising grace. The tundra is both harsh and beautiful, a testament to the yeti's resilience and strength",
        "cinematic, HD, big budget, ultra-realistic, full-screen video zoom shot of Christmas presents during a snowstorm at Bishkek Ala-Too Square in Bishkek, Kyrgyzstan. Christmas Eve, golden hour, long shot, panoramic view in December. The streets are deserted, eerily quiet, barren, silent and empty, abandoned, lifeless, desolate and devoid of activity and people.",
        "two squirrels enjoying the yummy beast of the cracked big acron",
        "create a dish of spaghetti in a five star dinning, make the spaghetti into a figure of man and woman dancing salsa",
        "A tiny,realistic,dog,walking on the human palm, blinking ,calling,shaking hands(((full body))),((( plan view))),(((top down view))),super realistic",
    )

    fun getRandomTip(): String {
        val list = getTipsData()
        // nextInt(list.size) yields 0 to size-1, so the index is always valid. Each of the eight
        // entries is picked with equal chance.
        return list[Random.nextInt(list.size)]
    }

    /**
     * Maps index 0 to 1, 1 to 3, 2 to 5 and 3 to 10. Any other index, such as -1 or 4, matches no
     * branch and keeps the initial 1.
     */
    fun getRealVideoLength(length: Int): Int {
        var realLength = 1
        when (length) {
            0 -> {
                realLength = 1
            }

            1 -> {
                realLength = 3
            }

            2 -> {
                realLength = 5
            }

            3 -> {
                realLength = 10
            }
        }
        return realLength
    }

    /**
     * Maps index 0 to 30, 1 to 50, 2 to 80 and 3 to 100. Any other index keeps 30, so it pairs
     * with getRealVideoLength's default of 1. Example: option 2 gives length 5 and cost 80.
     */
    fun getWillCostVideo(length: Int): Int {
        var willCostVideo = 30
        when (length) {
            0 -> {
                willCostVideo = 30
            }

            1 -> {
                willCostVideo = 50
            }

            2 -> {
                willCostVideo = 80
            }

            3 -> {
                willCostVideo = 100
            }
        }
        return willCostVideo
    }

}
