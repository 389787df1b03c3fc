/*
 * Suggests a category for a transaction by whole-word keyword matching on its title and payee.
 * suggestCategory lowercases and joins the two texts, picks the income or expense rule list by
 * transaction type, and returns a CategorySuggestion for the first rule with a keyword hit,
 * carrying that rule's hint. If no expense rule matches, a bare "gas" is settled by the
 * recurring-bill flag, with the other reading offered as an alternate. inferCategory wraps
 * suggestCategory and keeps only the category. Nothing here changes after initialization: every
 * call depends only on its arguments and the two fixed rule lists.
 */
package com.example.domain

import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType

object CategoryClassifier {

    /**
     * One keyword group, and any of its keywords yields category, with hint passed through
     * unchanged. Keywords must stay lowercase because the text they are tested against is
     * lowercased first. Within a rule, list order decides which keyword is reported as matched,
     * not position in the text.
     */
    private data class Rule(
        val keywords: List<String>,
        val category: ExpenseCategory,
        val hint: String
    )

    /**
     * True when keyword occurs with no lowercase ASCII letter or digit directly before or after
     * it, so "rent" does not hit "current" and "bus" does not hit "business", while "(hbo)" or
     * "max." still match because spaces and punctuation count as boundaries.
     */
    private fun containsWholeKeyword(normalizedText: String, keyword: String): Boolean {
        /**
         * Regex.escape makes keywords such as "booking.com" or "at&t" match literally, so "." is
         * not a wildcard; a new Regex is compiled on every call.
         */
        val pattern = Regex("(?<![a-z0-9])${Regex.escape(keyword)}(?![a-z0-9])")
        return pattern.containsMatchIn(normalizedText)
    }

    // Rules are checked in order; the first rule with a matching keyword wins.
    private val expenseRules = listOf(
        Rule(
            keywords = listOf(
                "credit card", "visa", "mastercard", "amex", "american express", "discover",
                "capital one", "chase card", "citi card", "card payment"
            ),
            category = ExpenseCategory.CREDIT_CARD_PAYMENT,
            hint = "Card statements & payments belong under Credit Card Payment."
        ),
        Rule(
            keywords = listOf(
                "car payment", "auto loan", "car loan", "vehicle payment", "car note",
                "toyota financial", "honda financial", "ford credit", "bmw financial", "ally auto"
            ),
            category = ExpenseCategory.CAR_PAYMENT,
            hint = "Monthly vehicle note or auto financing fits under Car Payment."
        ),
        Rule(
            keywords = listOf(
                "insurance payment", "auto insurance", "car insurance", "health insurance",
                "dental insurance", "vision insurance", "renters insurance", "home insurance",
                "life insurance", "insurance", "geico", "progressive", "state farm", "allstate",
                "liberty mutual", "usaa", "farmers insurance"
            ),
            category = ExpenseCategory.INSURANCE,
            hint = "Auto, health, renters, or life policies fit under Insurance."
        ),
        Rule(
            keywords = listOf(
                "student loan", "personal loan", "loan payment", "loan",
                "navient", "nelnet", "sofi", "upstart", "sallie mae", "mohela",
                "affirm", "klarna"
            ),
            category = ExpenseCategory.LOAN_PAYMENT,
            hint = "Installment & loan repayments track cleanly under Loan Payment."
        ),
        Rule(
            keywords = listOf(
                "flight", "airline", "airlines", "airways", "plane ticket", "airfare",
                "delta", "united", "american airlines", "southwest", "jetblue", "spirit",
                "frontier", "alaska air", "airport", "hotel", "airbnb", "vrbo",
                "expedia", "booking.com", "kayak", "baggage"
            ),
            category = ExpenseCategory.TRAVEL,
            hint = "Flights, hotels & trip tickets belong in Travel & Flights."
        ),
        Rule(
            keywords = listOf(
                "burger king", "mcdonald", "mcdonalds", "wendy", "wendys", "taco bell",
                "kfc", "popeyes", "chick-fil-a", "chipotle", "subway sandwich",
                "panera", "starbucks", "dunkin", "coffee", "cafe", "roaster",
                "restaurant", "dining", "lunch", "dinner", "breakfast", "brunch",
                "pizza", "domino", "dominos", "pizza hut", "burger", "taco", "sushi",
                "doordash", "uber eats", "grubhub", "bistro", "in-n-out", "five guys"
            ),
            category = ExpenseCategory.DINING,
            hint = "Fast food, restaurants & coffee fit under Dining Out."
        ),
        Rule(
            keywords = listOf(
                "t-mobile", "t mobile", "tmobile", "verizon", "at&t", "att",
                "mint mobile", "us mobile", "boost mobile", "metro by t-mobile",
                "metropcs", "cricket", "visible", "xfinity mobile", "spectrum mobile",
                "cell phone", "cellphone", "mobile phone", "phone bill", "wireless", "telecom",
                "electric", "electricity", "power", "water", "sewer", "trash",
                "garbage", "utility", "utilities", "internet", "wifi",
                "fiber", "comcast", "xfinity", "spectrum",
                "natural gas", "home gas", "gas bill", "gas utility",
                "heating", "propane", "socalgas", "pg&e", "pge", "coned", "con ed",
                "con edison", "duke energy", "national grid", "atmos",
                "centerpoint", "peoples gas", "nicor", "spire", "washington gas"
            ),
            category = ExpenseCategory.UTILITIES,
            hint = "Electricity, home gas, water, internet & phone bills fit Utilities."
        ),
        Rule(
            keywords = listOf(
                "netflix", "spotify", "hulu", "disney", "max", "hbo",
                "apple tv", "icloud", "youtube", "prime video", "patreon",
                "adobe", "chatgpt", "subscription", "streaming",
                "xbox", "playstation", "nintendo"
            ),
            category = ExpenseCategory.SUBSCRIPTIONS,
            hint = "Streaming & digital memberships go under Subscriptions."
        ),
        Rule(
            keywords = listOf(
                "pharmacy", "cvs", "walgreens", "rite aid",
                "doctor", "dentist", "hospital", "clinic", "medical",
                "therapy", "gym", "fitness", "planet fitness", "equinox",
                "wellness", "vitamin"
            ),
            category = ExpenseCategory.HEALTH,
            hint = "Medical care, pharmacy & gym memberships fit Health & Wellness."
        ),
        Rule(
            keywords = listOf(
                "bus", "subway", "metro", "train", "transit", "mta", "bart",
                "amtrak", "uber", "lyft", "taxi", "cab", "parking",
                "toll", "fuel", "gasoline", "gas station", "shell",
                "chevron", "exxon", "mobil", "exxonmobil", "bp",
                "texaco", "arco", "76", "valero", "sunoco",
                "oil change", "tire"
            ),
            category = ExpenseCategory.TRANSPORT,
            hint = "Public transit, rideshares, tolls & vehicle fuel go under Transport."
        ),
        Rule(
            keywords = listOf(
                "grocery", "groceries", "supermarket", "trader joe", "whole foods",
                "whole harvest", "kroger", "safeway", "aldi", "publix", "wegmans",
                "heb", "costco", "sam's club", "sprouts", "market", "bakery", "produce"
            ),
            category = ExpenseCategory.GROCERIES,
            hint = "Supermarkets & food shopping track under Groceries."
        ),
        Rule(
            keywords = listOf(
                "rent", "apartment", "lease", "mortgage", "hoa", "landlord", "housing"
            ),
            category = ExpenseCategory.RENT_HOUSING,
            hint = "Housing rent, mortgage & HOA dues fit Rent & Housing."
        ),
        Rule(
            keywords = listOf(
                "amazon", "target", "walmart", "best buy", "apple store", "nike",
                "clothing", "shoes", "mall", "home depot", "lowe's", "lowes", "ikea"
            ),
            category = ExpenseCategory.SHOPPING,
            hint = "Retail stores & household goods fit under Shopping."
        )
    )

    /**
     * Used only when type is INCOME, in the same first-match order and with no gas-style fallback,
     * so income text that hits neither rule yields null; "doordash" appears here and in the dining
     * rule, and only the type decides which applies.
     */
    private val incomeRules = listOf(
        Rule(
            keywords = listOf(
                "paycheck", "payroll", "direct deposit", "salary", "wage", "employer", "payday"
            ),
            category = ExpenseCategory.PAYCHECK,
            hint = "Regular employer wages fit under Paycheck."
        ),
        Rule(
            keywords = listOf(
                "freelance", "side", "uber driver", "doordash", "etsy",
                "dividend", "refund", "bonus", "cashback", "cash back", "venmo", "zelle"
            ),
            category = ExpenseCategory.SIDE_INCOME,
            hint = "Freelance, bonus, or gig earnings fit under Side Income."
        )
    )

    /**
     * Returns null when both texts are blank or nothing matches; isRecurringBill matters only for
     * the bare "gas" case below.
     */
    fun suggestCategory(
        title: String,
        type: TransactionType,
        payee: String = "",
        isRecurringBill: Boolean = false
    ): CategorySuggestion? {
        // Trimmed title and payee are joined with one space and blank parts are skipped, so a
        // multi-word keyword can span both: title "Credit" and payee "Card" become "credit card".
        val normalized = listOf(title.trim(), payee.trim())
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .lowercase()
        // Blank here only when both inputs were blank after trimming.
        if (normalized.isBlank()) return null

        // Any type other than INCOME uses the expense rules, but the gas fallback below requires
        // EXPENSE exactly.
        val rules = if (type == TransactionType.INCOME) incomeRules else expenseRules
        // Earlier rules shadow later ones: "Uber Eats" lands in DINING via "uber eats" before
        // TRANSPORT's "uber" is tried, and "subway sandwich" goes to DINING while a bare "subway"
        // reaches TRANSPORT.
        for (rule in rules) {
            // firstOrNull stops at the first keyword in list order; if none match, continue moves
            // on to the next rule.
            val matched = rule.keywords.firstOrNull { keyword ->
                containsWholeKeyword(normalized, keyword)
            } ?: continue
            return CategorySuggestion(
                category = rule.category,
                matchedKeyword = matched,
                hint = rule.hint
            )
        }

        // Runs only after every expense rule has missed, so terms such as "gas station", "gas
        // bill" or "shell" are already handled; "gas" alone is in no rule.
        if (type == TransactionType.EXPENSE && containsWholeKeyword(normalized, "gas")) {
            // A recurring bill is read as home gas: "Gas" with isRecurringBill = true gives
            // UTILITIES, with TRANSPORT offered as the alternate.
            return if (isRecurringBill) {
                CategorySuggestion(
                    category = ExpenseCategory.UTILITIES,
                    matchedKeyword = "gas",
                    hint = "Home gas & heating bills fit Utilities (or tap Transport if for car fuel).",
                    alternateCategory = ExpenseCategory.TRANSPORT,
                    alternateLabel = "Vehicle Fuel (Transport)"
                )
            } else {
                // A one-off "gas" purchase defaults to vehicle fuel, with UTILITIES as the
                // alternate the user can pick instead.
                CategorySuggestion(
                    category = ExpenseCategory.TRANSPORT,
                    matchedKeyword = "gas",
                    hint = "Vehicle gasoline fits Transport (or tap Utilities if paying a home gas bill).",
                    alternateCategory = ExpenseCategory.UTILITIES,
                    alternateLabel = "Home Gas (Utilities)"
                )
            }
        }

        // Reached for unmatched text, and for non-EXPENSE types even when the text contains "gas".
        return null
    }

    /**
     * Same matching and null cases as suggestCategory; the matched keyword, hint and any alternate
     * are dropped.
     */
    fun inferCategory(
        title: String,
        type: TransactionType,
        payee: String = "",
        isRecurringBill: Boolean = false
    ): ExpenseCategory? =
        suggestCategory(title, type, payee, isRecurringBill)?.category
}
