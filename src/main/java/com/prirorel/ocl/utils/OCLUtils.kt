package com.prirorel.ocl.utils

import android.annotation.SuppressLint
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import java.util.zip.GZIPOutputStream

object OCLUtils {
    private val checkCharArray: CharArray = charArrayOf('A', '2', 'D', 'E', 'F', '3', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'R', 'T', 'X', 'Z')
    private const val OCL_ID_LENGTH = 12

    fun String.getOCLIdFromString(): String? {
        // Returns the value of the "s" query parameter, or null.
        return getValueFromUrlByQueryKey(this, "s")
    }

    /**
     * Extension function to check if the obtained OCL-ID is valid or not. The check character is derived from the MD5
     * of the first characters of the OCL-ID and compared with its end.
     *
     * @return true if obtained OCL-ID is valid.
     */
    fun String.isOCLIdValid(): Boolean {
        // An id shorter than the 11 characters that are hashed is not valid. Only the first 11 are
        // hashed; the check character is compared with the end of the whole string.
        if (this.length < OCL_ID_LENGTH - 1) return false
        val value = this.substring(0, OCL_ID_LENGTH - 1)
        val checkChar = value.getBase32CharFromMd5()
        return this.endsWith(checkChar)
    }

    /**
     * Fetch the value from URL by the query key supplied as an input param.
     * It handles all the exceptions internally and returns null in case of error.
     *
     * @param url - Input url as string.
     * @param key - query key string
     *
     * @return query value for the supplied key or null in case of error.
     */
    private fun getValueFromUrlByQueryKey(url: String, key: String) = try {
        // Returns null for a URL with no query, an empty query, or a query without the key.
        URL(url).query?.takeIf { it.isNotEmpty() }?.queryMap()?.takeUnless { it.isNullOrEmpty() }?.let { queryMap ->
            queryMap[key]
        }
    } catch (e: MalformedURLException) {
        // Unknown protocols or malformed strings also give null instead of throwing.
        null
    }

    /**
     * Converts the query string of the form param1=value1&param2=value2 to a map.
     * Parameters that are not exactly of the form name=value are skipped.
     */
    private fun String.queryMap(): Map<String, String> {
        val map = HashMap<String, String>()
        for (param in split("&")) {
            val splitArray = param.split("=")
            if (splitArray.size == 2) {
                // Pairs like "a" or "a=b=c" are skipped, while "a=" stores an empty value. A
                // repeated key keeps its last value. Values are stored without percent-decoding.
                map[splitArray[0]] = splitArray[1]
            }
        }
        return map
    }

    /**
     * returns a hex str representation of GUID.
     */

    fun getGuid(): String {
        // Random UUID in its 36-character form with hyphens, which getShortIdFromGUID accepts.
        return UUID.randomUUID().toString()
    }

    /**
     *
     * This method is used to get the short OCL ID from the supplied GUID.
     * This method converts a guid to binary pattern and then to a base 32 encoded string.
     *
     * @param guidValue - The GUID string
     * @return 11 character long Base32 encoded OCL ID .
     */
    fun getShortIdFromGUID(guidValue: String): String {
        var guid = guidValue

        // Hyphens are stripped only from strings of at least 36 characters. A canonical
        // 36-character UUID and its 32-character form without hyphens give the same ID.
        if (guid.length >= 36) {
            val strNew = guidValue.replace("-", "")
            if (strNew.length >= 32)
                guid = strNew
        }

        val bin = guidToBinaryString(guid)
        val shortID = generateShortBase32(bin)
        // Keeps the first 11 characters, so the two check characters added by generateShortBase32
        // are not part of the result.
        return shortID.substring(0, OCL_ID_LENGTH - 1)
    }

    /**
     * Generates a 24 character base32 encoded string.
     */
    private fun generateShortBase32(binaryStringValue: String): String {
        val base32Str = StringBuilder()
        var binaryString = binaryStringValue
        // The input is 128 bits from the 32 hex digits of the MD5, so the loop stops at 22
        // characters after 110 bits, before fewer than 5 bits remain.
        while (binaryString.isNotEmpty() && base32Str.length < 22) { //each base32 char covers 5 bits. Hence 22 * 5 = 110 bits are used.
            val fiveBitData = binaryString.substring(0, minOf(5, binaryString.length))
            base32Str.append(fiveBitDataToBase32(fiveBitData))
            binaryString = binaryString.substring(5)
        }

        if (base32Str.length == 22) {
            base32Str.append(crc8(base32Str.toString()))
        }

        return base32Str.toString()
    }

    /**
     * Generates a two character check string by XOR-ing all bytes of the supplied string.
     *
     * @param value - string to generate the check string for
     *
     * @return check string.
     */
    private fun crc8(value: String): String {
        var x = 0.toByte()
        // XOR of every byte of the platform-default encoding. The order of the bytes does not
        // change the result.
        for (aByte in value.toByteArray()) {
            x = (x.toInt() xor aByte.toInt()).toByte()
        }
        // toInt sign-extends negative bytes. The ushr and 0xF masks still keep both nibbles in 0
        // to 15, so only the first 16 entries of checkCharArray are ever used.
        val x2: Int = x.toInt()
        val lsb4: Int = (x2 and 0xF)
        val msb4: Int = (x2 ushr 4) and 0xF
        var crcValue: String = msb4.toCheckChar()
        crcValue += lsb4.toCheckChar()
        return crcValue
    }

    /**
     * Maps the supplied 4-bit value to its character in the check char array.
     *
     * @receiver 4-bit value used as index into the char array.
     *
     * @return char value of the supplied value.
     */
    private fun Int.toCheckChar() = checkCharArray[this].toString()

    /**
     * Function to convert a 5 bit encoded binary value to corresponding Base32 value.
     *
     * @param input binary value of up to 5 digits
     *
     * @return Base32 value of supplied binary code, or an empty string if it is not recognised
     */
    private fun fiveBitDataToBase32(input: String): String {
        val baseString = "123456789ABCDEFGHJKLMNPQRSTVWXYZ"
        val index: Int
        when (input) {
            "0" -> index = 0
            "1" -> index = 1
            "00" -> index = 0
            "01" -> index = 1
            "10" -> index = 2
            "11" -> index = 3
            "000" -> index = 0
            "001" -> index = 1
            "010" -> index = 2
            "011" -> index = 3
            "100" -> index = 4
            "101" -> index = 5
            "110" -> index = 6
            "111" -> index = 7
            "0000" -> index = 0
            "0001" -> index = 1
            "0010" -> index = 2
            "0011" -> index = 3
            "0100" -> index = 4
            "0101" -> index = 5
            "0110" -> index = 6
            "0111" -> index = 7
            "1000" -> index = 8
            "1001" -> index = 9
            "1010" -> index = 10
            "1011" -> index = 11
            "1100" -> index = 12
            "1101" -> index = 13
            "1110" -> index = 14
            "1111" -> index = 15
            "00000" -> index = 0
            "00001" -> index = 1
            "00010" -> index = 2
            "00011" -> index = 3
            "00100" -> index = 4
            "00101" -> index = 5
            "00110" -> index = 6
            "00111" -> index = 7
            "01000" -> index = 8
            "01001" -> index = 9
            "01010" -> index = 10
            "01011" -> index = 11
            "01100" -> index = 12
            "01101" -> index = 13
            "01110" -> index = 14
            "01111" -> index = 15
            "10000" -> index = 16
            "10001" -> index = 17
            "10010" -> index = 18
            "10011" -> index = 19
            "10100" -> index = 20
            "10101" -> index = 21
            "10110" -> index = 22
            "10111" -> index = 23
            "11000" -> index = 24
            "11001" -> index = 25
            "11010" -> index = 26
            "11011" -> index = 27
            "11100" -> index = 28
            "11101" -> index = 29
            "11110" -> index = 30
            "11111" -> index = 31
            else -> index = -1
        }
        var base32String = ""
        if (index >= 0) {
            base32String = baseString[index].toString()
        }
        return base32String
    }

    /**
     * This method converts the GUID to its MD5 hex string, and then to corresponding binary value
     *
     * @param guid -guid string
     * */
    @SuppressLint("DefaultLocale")
    private fun guidToBinaryString(guid: String): String {
        val ret = StringBuilder()

        //md5 hex digest generates a string whose length is 32
        val hexCorrespondingToGuid = md5(guid)
        val hex = hexCorrespondingToGuid.toCharArray()

        // 32 hex digits times 4 bits gives the 128-bit string. Upper and lower case digits give
        // the same bits.
        for (i in hexCorrespondingToGuid.indices) {
            when (hex[i]) {
                'f', 'F' -> ret.append("1111")
                'e', 'E' -> ret.append("1110")
                'd', 'D' -> ret.append("1101")
                'c', 'C' -> ret.append("1100")
                'b', 'B' -> ret.append("1011")
                'a', 'A' -> ret.append("1010")
                '9' -> ret.append("1001")
                '8' -> ret.append("1000")
                '7' -> ret.append("0111")
                '6' -> ret.append("0110")
                '5' -> ret.append("0101")
                '4' -> ret.append("0100")
                '3' -> ret.append("0011")
                '2' -> ret.append("0010")
                '1' -> ret.append("0001")
                '0' -> ret.append("0000")
                else -> print("Invalid hexadecimal digit " + hex[i])
            }
        }


        return ret.toString()
    }

    /**
     * Generates MD5 (message digest) hash value of a string.
     */
    private fun md5(s: String): String {
        try {
            // Create MD5 Hash
            val digest = MessageDigest
                .getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()
            // Create Hex String
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF avoids sign-extended "ffffff" prefixes. Padding keeps two
                // digits per byte, for example 0x0A becomes "0a", so the output is always 32
                // lowercase characters.
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) {
                    h = "0$h"
                }
                hexString.append(h)
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""

    }

    @SuppressLint("DefaultLocale")
    /**
     * Extension function to generate the base32 char from the supplied string value.
     *
     * @receiver value whose upper-cased MD5 is used to generate the char.
     *
     * @return base32 char built from the top 5 bits of the first MD5 byte of the supplied string
     * */
    fun String.getBase32CharFromMd5(): String {

        var value: String = this
        try {

            value = value.uppercase(Locale.getDefault())

            // Create MD5 Hash
            val digest = MessageDigest
                .getInstance("MD5")
            digest.update(value.toByteArray())
            val messageDigest = digest.digest()

            // The mask keeps the top 5 bits of the first digest byte and also clears sign-extended
            // bits. For example, byte 0xA7 gives 0xA0, shifted right by 3 gives 20.
            val eightBit = messageDigest[0].toInt() and 0xf8
            val fiveBit = eightBit.shr(3)

            // toBinaryString drops leading zeros, so 3 arrives as "11". The shorter patterns map
            // to the same index as their zero-padded forms, so the result is unchanged.
            return fiveBitDataToBase32(Integer.toBinaryString(fiveBit)).uppercase(Locale.getDefault())

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""

    }

    /**
     * Function to zip the supplied data string using GZIPOutputStream algorithm.
     *
     * @param data data to be zipped
     *
     * @return zipped bytes of the data, or null if the data is empty or zipping fails.
     */
    fun zipStringData(data: String): ByteArray? {
        // Empty input gives null rather than an empty GZIP stream.
        if (data.isEmpty()) return null
        var result: ByteArray? = null
        try {
            // The length is only an initial capacity, and the buffer grows as needed.
            val os = ByteArrayOutputStream(data.length)
            val gos = GZIPOutputStream(os)
            gos.write(data.toByteArray())
            gos.flush()
            // Closing writes the GZIP trailer, so the bytes are read only after close. Reading
            // them earlier would give a truncated stream.
            gos.close()
            result = os.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }

}
