package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.material.icons.rounded.Work
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.data.model.ExpenseCategory

/**
 * Round badge in the category's colour with a white glyph for it. The glyph takes a little over
 * half the badge.
 */
@Composable
fun CategoryIcon(category: ExpenseCategory, size: Dp = 40.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .background(category.color, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = categoryGlyph(category),
            contentDescription = category.displayName,
            modifier = Modifier.size(size * 0.55f),
            tint = Color.White
        )
    }
}

/** The same badge at the list rows' default size. */
@Composable
fun CategoryIconBadge(category: ExpenseCategory) {
    CategoryIcon(category)
}

private fun categoryGlyph(category: ExpenseCategory): ImageVector = when (category) {
    ExpenseCategory.RENT_HOUSING -> Icons.Rounded.Home
    ExpenseCategory.CAR_PAYMENT -> Icons.Rounded.DirectionsCar
    ExpenseCategory.INSURANCE -> Icons.Rounded.Shield
    ExpenseCategory.LOAN_PAYMENT -> Icons.Rounded.AccountBalance
    ExpenseCategory.UTILITIES -> Icons.Rounded.Bolt
    ExpenseCategory.SUBSCRIPTIONS -> Icons.Rounded.Subscriptions
    ExpenseCategory.CREDIT_CARD_PAYMENT -> Icons.Rounded.CreditCard
    ExpenseCategory.GROCERIES -> Icons.Rounded.ShoppingCart
    ExpenseCategory.DINING -> Icons.Rounded.Restaurant
    ExpenseCategory.TRANSPORT -> Icons.Rounded.DirectionsBus
    ExpenseCategory.TRAVEL -> Icons.Rounded.Flight
    ExpenseCategory.SHOPPING -> Icons.Rounded.ShoppingBag
    ExpenseCategory.HEALTH -> Icons.Rounded.Favorite
    ExpenseCategory.OTHER -> Icons.Rounded.Category
    ExpenseCategory.PAYCHECK -> Icons.Rounded.Payments
    ExpenseCategory.SIDE_INCOME -> Icons.Rounded.Work
}
