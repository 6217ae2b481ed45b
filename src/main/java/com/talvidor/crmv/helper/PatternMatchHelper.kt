/*
 * Checks strings against fixed regular expressions for mobile and landline phones, fax, email,
 * URL, server timestamp, digits, letters and passwords, and against a pattern the caller supplies.
 * Every check goes through match, which builds a new Regex on each call and requires the whole
 * string to match, not just part of it. The patterns are case-sensitive as written, so
 * emailPattern accepts lowercase letters only.
 */
package com.talvidor.crmv.helper

/**
 * 正则表达式帮助类
 **/

object PatternMatchHelper {

    private const val mobilePhonePattern = "^(0{0,1}1[0-9]{10}$)|(1\\d{10}$)\$"
    private const val telephonePattern = "^(([0\\+]\\d{2,3}[-_－—]?)?(0\\d{2,3})[-_－—]?)(\\d{7,8})(-(\\d{3,5}))?\$"
    private const val faxPattern = "^([(]?\\d{3,4}[-,),\\s]?)?\\d{7,8}\$"
    private const val emailPattern = "^([a-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})\$"
    private const val urlPattern = "^(https?:\\/\\/)?([\\da-z\\.-]+)\\.([a-z\\.]{2,6})([\\/\\w \\.-]*)\\/?\$"
    private const val serverDatePattern = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z\$"
    /**
     * These three patterns use "*", so an empty string passes the number, letter and
     * number-or-letter checks.
     */
    private const val numberPattern = "^\\d*\$"
    private const val letterPattern = "^[a-zA-Z]*\$"
    private const val numberOrLetterPattern = "^[a-z0-9A-Z]*\$"
    /**
     * Lookaheads require at least one digit and one ASCII letter, while any characters fill a
     * length of 6 to 20; "abc123" passes and "abcdef" fails.
     */
    private const val passwordPattern = "^(?=.*[0-9].*)(?=.*[A-Za-z].*).{6,20}\$"

    /**
     * 是否复合固话和手机号匹配
     * @param string    匹配的字符串
     */
    fun matchPhoneNumber(string: String): Boolean {
        // Mobile is tried first, and a landline check runs only when that fails.
        return this.matchMobilePhone(string) || this.matchTelephone(string)
    }

    /**
     * 是否符合手机匹配
     * @param string    匹配的字符串
     */
    fun matchMobilePhone(string: String): Boolean {
        return match(mobilePhonePattern, string)
    }

    /**
     * 是否符合固话匹配
     * @param string    匹配的字符串
     */
    fun matchTelephone(string: String): Boolean {
        return match(telephonePattern, string)
    }

    /**
     * 是否符合传真匹配
     * @param string    匹配的字符串
     */
    fun matchFax(string: String): Boolean {
        return match(faxPattern, string)
    }

    /**
     * 是否符合邮箱匹配
     * @param string    匹配的字符串
     */
    fun matchEmail(string: String): Boolean {
        return match(emailPattern, string)
    }

    /**
     * 是否符合URL匹配
     * @param string    匹配的字符串
     */
    fun matchURL(string: String): Boolean {
        return match(urlPattern, string)
    }

    /**
     * 是否符合服务器的日期格式（如：2016-04-26T00:00:00Z）
     * @param string    匹配的字符串
     */
    fun matchServerDate(string: String): Boolean {
        return match(serverDatePattern, string)
    }

    /**
     * 是否是纯数字
     * @param string    匹配的字符串
     */
    fun matchNumber(string: String): Boolean {
        return match(numberPattern, string)
    }

    /**
     * 是否是纯字母
     * @param string    匹配的字符串
     */
    fun matchLetter(string: String): Boolean {
        return match(letterPattern, string)
    }

    /**
     * 是否是字母或数字
     * @param string    匹配的字符串
     */
    fun matchNumberOrLetter(string: String): Boolean {
        return match(numberOrLetterPattern, string)
    }

    /**
     * 是否是长度为6-20的字母数字组合(正则表达式)
     * @param string    匹配的字符串
     */
    fun matchPassword(string: String): Boolean {
        return match(passwordPattern, string)
    }

    /**
     * 判断是否符合正则表达式规则
     * @param pattern       正则表达式
     * @param string        匹配的字符串
     * @return              是否匹配
     */
    fun matchRegex(pattern: String, string: String): Boolean {
        var regex = pattern
        // One leading and one trailing "/" are removed, so "/^\\d+$/" becomes "^\\d+$"; a lone "/"
        // is kept by the length guards.
        if (regex.startsWith("/") && regex.length > 1) regex = regex.substring(1)
        if (regex.endsWith("/") && regex.length > 1) regex = regex.substring(0, regex.length - 1)
        return match(regex, string)
    }

    /**
     * 是否符合正则表达式匹配
     * @param string    匹配的字符串
     */
    private fun match(regexString: String, string: String): Boolean {
        // A pattern that is not valid regex throws PatternSyntaxException from the Regex
        // constructor instead of returning false.
        return Regex(regexString).matches(string)
    }
}
