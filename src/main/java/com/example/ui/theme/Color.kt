/*
 * Defines the app's fixed color constants as opaque ARGB Compose Colors, grouped into brand,
 * income/expense, light-surface, dark-surface and expense-chart sets. Theme.kt maps the brand,
 * coral and surface values into Material 3 light and dark color schemes, while the income greens
 * and chart colors are not placed in either scheme.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// -- Brand palette --
val EmeraldDeep = Color(0xFF0B3B2E)
/**
 * Each literal is 0xAARRGGBB; the leading FF sets full alpha, so none of these colors is
 * translucent.
 */
val EmeraldPrimary = Color(0xFF0D6E52)
val EmeraldVibrant = Color(0xFF10B981)
val EmeraldContainer = Color(0xFFD1FAE5)
val OnEmeraldContainer = Color(0xFF064E3B)

val GoldAmber = Color(0xFFD97706)
val GoldBright = Color(0xFFF59E0B)
val GoldContainer = Color(0xFFFEF3C7)
val OnGoldContainer = Color(0xFF78350F)

// -- Semantic colors --
val IncomeGreen = Color(0xFF059669)
val IncomeGreenLight = Color(0xFF34D399)

val ExpenseCoral = Color(0xFFDC2626)
val ExpenseCoralLight = Color(0xFFF87171)
val ExpenseCoralContainer = Color(0xFFFEE2E2)

// -- Light mode surfaces --
val AlabasterBg = Color(0xFFF6F8F5)
val PureSurface = Color(0xFFFFFFFF)
val SoftSageSurface = Color(0xFFEDF2EE)

val InkPrimary = Color(0xFF101C18)
val InkSecondary = Color(0xFF4B5E57)

val OutlineMist = Color(0xFFD4DDD7)

// -- Dark mode surfaces --
val ObsidianBg = Color(0xFF0B1210)
val ObsidianSurface = Color(0xFF131D19)
val ObsidianCard = Color(0xFF1B2822)

val SnowInk = Color(0xFFF0F5F2)
val MutedSageInk = Color(0xFF9EB0A8)

val DarkOutline = Color(0xFF2B3D35)

// -- Distinct chart palette for expense categories --
val ChartColorRent = Color(0xFF0F766E)
val ChartColorCarPayment = Color(0xFFEA580C)
val ChartColorInsurance = Color(0xFF0D9488)
val ChartColorLoanPayment = Color(0xFF9333EA)
val ChartColorUtilities = Color(0xFF0284C7)
val ChartColorSubscriptions = Color(0xFF7C3AED)
val ChartColorCreditCard = Color(0xFF4F46E5)
val ChartColorGroceries = Color(0xFF16A34A)
/**
 * Same value as GoldAmber, so the dining chart color matches the light-theme secondary color.
 */
val ChartColorDining = Color(0xFFD97706)
val ChartColorTransport = Color(0xFF2563EB)
val ChartColorTravel = Color(0xFF0EA5E9)
val ChartColorShopping = Color(0xFFDB2777)
val ChartColorHealth = Color(0xFF0891B2)
val ChartColorOther = Color(0xFF64748B)
