/*
 * Shows a full-screen alarm for one stored dose and lets the user confirm or snooze it.
 * AlarmActivity loads the dose once from Repo by its id and hands its fields to AlarmScreen. That
 * stateless composable draws a pulsing icon, the name, an optional dose text and a nag message
 * that grows stronger with the dose's nag count. Both buttons call back into the activity, which
 * reports the choice to AlarmScheduler and then finishes.
 */
package com.misafen.tdahremember.alarm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.misafen.tdahremember.data.Repo
import com.misafen.tdahremember.ui.TdahTheme

/**
 * Opened by the alert's full-screen intent with extra dose_id; shows that dose over the lock
 * screen (see the manifest). A dose that is not stored closes it.
 */
class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() returns Unit, so return finish() both closes the activity and leaves onCreate;
        // a missing extra ends it the same way as an unknown id, before any content is set.
        val dose = intent.getStringExtra("dose_id")?.let { Repo.dose(it) } ?: return finish()
        setContent {
            TdahTheme {
                // The dose is read once and not re-read, so the shown nag count is its value at
                // creation; both callbacks pass the activity as context to AlarmScheduler before
                // finishing, and the snooze value 5 matches the "Recordar en 5 min" label.
                AlarmScreen(
                    name = dose.name,
                    doseText = dose.dose,
                    nag = dose.nagCount,
                    onTaken = { AlarmScheduler.taken(this, dose.id); finish() },
                    onSnooze = { AlarmScheduler.snooze(this, dose.id, 5); finish() }
                )
            }
        }
    }
}

/**
 * Holds no reminder data and acts only through onTaken and onSnooze, so it renders whatever values
 * it is given.
 */
@Composable
fun AlarmScreen(
    name: String,
    doseText: String,
    nag: Int,
    onTaken: () -> Unit,
    onSnooze: () -> Unit,
) {
    // Scale runs from 1 to 1.12 in 600 ms and then reverses, so one grow-and-shrink cycle lasts
    // 1,200 ms and repeats while the screen is shown.
    val pulse = rememberInfiniteTransition(label = "pulse")
    val scale by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "scale"
    )
    // background comes before systemBarsPadding, so the gradient fills behind the system bars
    // while the 24 dp padding is added inside their insets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF3B1577), Color(0xFF8E24AA), Color(0xFFD81B60))
                )
            )
            .systemBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // graphicsLayer scales only the drawing, not the measured size, so the pulse does not push
        // the text below it.
        Text("\uD83D\uDC8A", fontSize = 72.sp, modifier = Modifier.graphicsLayer(scaleX = scale, scaleY = scale))
        Spacer(Modifier.height(16.dp))
        Text(
            "¡HORA DE TOMAR!",
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp
        )
        Spacer(Modifier.height(12.dp))
        Text(
            name,
            color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        // Blank dose text skips its spacer too, so no empty gap is left.
        if (doseText.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(doseText, color = Color(0xFFFFE082), fontSize = 20.sp, textAlign = TextAlign.Center)
        }
        // A nag of 0 or below shows nothing; 1 and 2 get the milder line, and 3 or more the louder
        // one, e.g. nag 3 renders "¡¡Aviso #3!!".
        if (nag > 0) {
            Spacer(Modifier.height(10.dp))
            val t = if (nag < 3) "Aviso #$nag · todavía no confirmas \uD83D\uDE24" else "¡¡Aviso #$nag!! No me ignores \uD83D\uDD25"
            Text(t, color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(40.dp))
        // The confirm button is 72 dp tall against 56 dp for snooze, and both fill the width.
        Button(
            onClick = onTaken,
            modifier = Modifier.fillMaxWidth().height(72.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2ECC71), contentColor = Color.White)
        ) { Text("✓ YA LO TOMÉ", fontSize = 22.sp, fontWeight = FontWeight.Black) }
        Spacer(Modifier.height(14.dp))
        OutlinedButton(
            onClick = onSnooze,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
        ) { Text("⏰ Recordar en 5 min", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(18.dp))
        // Static text only; this composable schedules nothing itself, so any repeated alerts
        // depend on AlarmScheduler.
        Text(
            "Te seguiré avisando hasta que confirmes.",
            color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, textAlign = TextAlign.Center
        )
    }
}
