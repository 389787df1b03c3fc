package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.incomeGreen

@Suppress("UnusedReceiverParameter", "FunctionName", "TestFunctionName", "PrivatePropertyName")
public object `ComposableSingletons$IncomeScreenKt` {
  /**
   * The icon has no description because the "Add" text beside it already names the control for
   * accessibility services.
   */
  internal val `lambda$1607531605`: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Add,
        contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Add")
  }

  /**
   * The nested content is read only when this lambda runs, after the object is fully initialised,
   * so declaring it further down is safe.
   */
  internal val `lambda$903739310`: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface, tonalElevation = 1.dp,
        content = `lambda$-1258355213`)
  }

  /**
   * Ends the list with 76dp of blank space, taking no input and showing nothing.
   */
  internal val `lambda$996400784`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(76.dp))
  }

  // Empty-state content shown when no recurring income exists
  internal val `lambda$-1258355213`: @Composable () -> Unit = {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      // Decorative only; the title below conveys the empty state.
      Icon(imageVector = Icons.Rounded.Payments, contentDescription = null,
          modifier = Modifier.size(32.dp), tint = incomeGreen)
      Text(text = "No recurring income scheduled", style = MaterialTheme.typography.titleMedium)
      Text(text = "Add your paycheck or regular deposits so LedgerFlow projects every upcoming payday in your Ledger and Goals.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
    }
  }

  /**
   * Each label lives in one object property, so every use shares the same lambda instance instead
   * of creating a new one.
   */
  internal val `lambda$1902898026`: @Composable () -> Unit = {
    Text(text = "Amount ($)")
  }

  internal val `lambda$976143273`: @Composable () -> Unit = {
    Text(text = "Employer / Paid By (optional)")
  }

  internal val `lambda$-841422734`: @Composable () -> Unit = {
    Text(text = "Income Name (e.g. Direct Deposit)")
  }

  internal val `lambda$-239297267`: @Composable RowScope.() -> Unit = {
    Text(text = "Save")
  }

  internal val `lambda$-289386788`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$-1386324821`: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.CheckCircleOutline,
        contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Log Pay")
  }

  /**
   * This icon stands alone with no text, so it carries its own description for accessibility
   * services.
   */
  internal val `lambda$-1443535781`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = "Delete recurring income",
        tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
