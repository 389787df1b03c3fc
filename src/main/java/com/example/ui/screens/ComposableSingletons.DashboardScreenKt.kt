package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
public fun LockAppIcon() {
  // This icon has no visible text beside it, so the description is the only label screen readers
  // get.
  Icon(Icons.Rounded.Lock, "Lock app")
}

@Composable
public fun ExportPdfIcon() {
  Icon(Icons.Rounded.Download, "Export PDF or CSV")
}

@Composable
public fun AccountSettingsIcon() {
  Icon(Icons.Rounded.Settings, "Account and passcode settings")
}

@Composable
public fun OverdrawnLabel() {
  // The text is white, so the caller must draw a dark or colored container behind it for it to be
  // readable.
  Text(
    text = "Overdrawn",
    color = Color.White,
    fontWeight = FontWeight.SemiBold,
    style = MaterialTheme.typography.labelSmall,
    modifier = Modifier.padding(
      horizontal = 8.dp,
      vertical = 2.dp
    )
  )
}

@Composable
public fun EditStartText() {
  Text(
    text = "Edit Start",
    color = Color.White,
    style = MaterialTheme.typography.labelMedium,
    modifier = Modifier.padding(
      horizontal = 10.dp,
      vertical = 6.dp
    )
  )
}

@Composable
public fun CarIcon() {
  // contentDescription is null because the icon is decorative. The matching text composable
  // supplies the label, so screen readers do not announce it twice.
  Icon(Icons.Rounded.DirectionsCar, null, modifier = Modifier.size(16.dp))
}

@Composable
public fun CarPaymentText() {
  Text("Car Payment")
}

@Composable
public fun ShieldIcon() {
  Icon(Icons.Rounded.Shield, null, modifier = Modifier.size(16.dp))
}

@Composable
public fun InsurancePaymentText() {
  Text("Insurance Payment")
}

@Composable
public fun AccountBalanceIcon() {
  Icon(Icons.Rounded.AccountBalance, null, modifier = Modifier.size(16.dp))
}

@Composable
public fun LoanPaymentText() {
  Text("Loan Payment")
}

@Composable
public fun CreditCardIcon() {
  Icon(Icons.Rounded.CreditCard, null, modifier = Modifier.size(16.dp))
}

@Composable
public fun CreditCardText() {
  Text("Credit Card")
}

@Composable
public fun BoltIcon() {
  Icon(Icons.Rounded.Bolt, null, modifier = Modifier.size(16.dp))
}

@Composable
public fun UtilitiesText() {
  Text("Utilities")
}

@Composable
public fun FlightIcon() {
  Icon(Icons.Rounded.Flight, null, modifier = Modifier.size(16.dp))
}

@Composable
public fun FlightTravelText() {
  Text("Flight / Travel")
}

@Composable
public fun RowScope.ManageText() {
  Text("Manage")
}

/**
 * The RowScope receiver restricts this to Row-based content, such as a button's content slot.
 */
@Composable
public fun RowScope.LogButtonContent() {
  Icon(
    imageVector = Icons.Rounded.CheckCircleOutline,
    contentDescription = null,
    modifier = Modifier.size(16.dp)
  )
  // The 4 dp gap separates the 16 dp icon from the label in the enclosing Row.
  Spacer(modifier = Modifier.width(4.dp))
  Text("Log")
}

@Composable
public fun RowScope.ManageFilledText() {
  Text("Manage")
}

@Composable
public fun RowScope.PayButtonContent() {
  Icon(
    imageVector = Icons.Rounded.CheckCircleOutline,
    contentDescription = null,
    modifier = Modifier.size(16.dp)
  )
  Spacer(modifier = Modifier.width(4.dp))
  Text("Pay")
}

@Composable
public fun RowScope.SeeAllText() {
  Text("See All")
}

@Composable
public fun RowScope.AddFirstTransactionText() {
  Text("Add First Transaction")
}

/**
 * Adds 76 dp of scroll space after the final list item. The LazyItemScope receiver means it can
 * only be emitted as an item of a lazy list.
 */
@Composable
public fun LazyItemScope.BottomSpacer() {
  Spacer(modifier = Modifier.height(76.dp))
}
