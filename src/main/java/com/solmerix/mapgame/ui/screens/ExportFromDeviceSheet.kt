/*
 * Shows a bottom sheet for moving daily stats to another device, offering the link as a QR code
 * and the code as tappable monospaced text. ExportFromDeviceSheet lays out the texts and calls
 * QRCode and MonospacedCodeText. QRCode draws a bitmap that generateQRCode builds with ZXing,
 * remembered per content string. Tapping the code copies it to the clipboard and sets a state
 * flag, and the next composition shows a toast and clears that flag.
 */
package com.solmerix.mapgame.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.EnumMap

@Composable
fun ExportFromDeviceSheet(link: String, code: String, onDismiss: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Export your daily stats to another device",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                text = "Scan this QR code with your other device:",
                textAlign = TextAlign.Center
            )
            // The QR code carries the link, while the code below is shown as text for manual
            // entry.
            QRCode(
                content = link,
                modifier = Modifier
                    .padding(vertical = 16.dp)
                    .shadow(4.dp, shape = RoundedCornerShape(8.dp)),
                size = 200.dp
            )
            Text(
                text = "Or go to the Import screen in the new device and enter the code:",
                textAlign = TextAlign.Center
            )
            MonospacedCodeText(code = code)
            Spacer(Modifier.height(32.dp))
        }
    }
}

@Composable
fun MonospacedCodeText(code: String, modifier: Modifier = Modifier) {
    // The flag is written in the click handler and read during composition, so a tap causes one
    // recomposition that shows the toast.
    val clipboardSuccessToast = remember { mutableStateOf(false) }
    val context = LocalContext.current
    Box(
        modifier = modifier
            .clip(shape = RoundedCornerShape(8.dp))
            .background(color = MaterialTheme.colorScheme.surfaceVariant)
            .clickable {
                // The clipboard service is looked up at tap time from the composition's context,
                // not cached.
                val clipboardService =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The label is only a description of the clip, and the pasted text is the code
                // itself.
                clipboardService.setPrimaryClip(
                    ClipData.newPlainText("MapGame Stats Code", code)
                )
                clipboardSuccessToast.value = true
            }
            .padding(horizontal = 16.dp)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = code,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        )
    }
    if (clipboardSuccessToast.value) {
        // The flag is reset right after the toast is shown, so later recompositions do not show it
        // again.
        Toast.makeText(context, "Code copied!", Toast.LENGTH_SHORT).show()
        clipboardSuccessToast.value = false
    }
}

@Composable
fun QRCode(
    content: String,
    modifier: Modifier = Modifier,
    size: Dp = 200.dp
) {
    // The bitmap is keyed only on content, so a new size with the same content reuses the old
    // bitmap. The dp number is used as a pixel count, so 200.dp asks ZXing for a 200 by 200 pixel
    // matrix.
    val qrCodeBitmap = remember(content) { generateQRCode(content, size.value.toInt()) }

    // The white rounded background sits behind the code, which is drawn with no quiet zone.
    Box(
        modifier = modifier.background(Color.White, shape = RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // The Image is drawn at size in dp, so the bitmap is scaled to match the screen density.
        Image(
            bitmap = qrCodeBitmap.asImageBitmap(),
            contentDescription = "QR Code",
            modifier = Modifier.size(size)
        )
    }
}

/**
 * Builds a bitmap from ZXing's QR matrix with no margin and level H error correction, the highest
 * level, which tolerates the most damage.
 */
private fun generateQRCode(content: String, size: Int): Bitmap {
    val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
    hints[EncodeHintType.MARGIN] = 0
    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
    val writer = QRCodeWriter()
    val bitMatrix =
        writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    // The bitmap takes the matrix's own width and height, which may differ from the requested
    // size.
    val bmp = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
    // Each module is written pixel by pixel, with set bits black and clear bits white. A 200 by
    // 200 matrix needs 40,000 setPixel calls.
    for (x in 0 until bitMatrix.width) {
        for (y in 0 until bitMatrix.height) {
            bmp.setPixel(
                x,
                y,
                if (bitMatrix[x, y]) Color.Black.toArgb() else Color.White.toArgb()
            )
        }
    }
    return bmp
}
