/*
 * Shows the end-of-game ranked scroll and lets the player export it as a PNG. A loading view with
 * rotating messages shows until the rank fetch reports it is done. Then the scroll content is
 * drawn with a theme switch and share buttons, both faded in once the content reports its
 * animations are finished. Finishing also triggers a one-time capture of the drawn scroll into a
 * graphics layer, and every export path (Stories, public Pictures folder, system share sheet)
 * works only from that captured bitmap. Changing the theme discards the capture so that the next
 * draw records it again.
 */
package com.solmerix.mapgame.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.data.RankData
import com.solmerix.mapgame.data.ScrollTheme
import com.solmerix.mapgame.loadingMessages
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.RankedScrollContent
import com.solmerix.mapgame.ui.widgets.ScrollThemeSwitch
import com.solmerix.mapgame.utils.findActivity
import com.solmerix.mapgame.utils.getRankedScrollScreenHeader
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import com.solmerix.mapgame.viewmodel.WargamesPathsManager
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RankedScrollScreen(
    viewModel: GameViewModel,
    wargamesPathsManagerRef: WargamesPathsManager,
    hapticsManagerRef: HapticsManager,
    modifier: Modifier = Modifier,
) {
    // The context is used for cache and Pictures paths, FileProvider URIs, toasts and finding the
    // hosting activity for startActivity.
    val context = LocalContext.current
    // Composition-bound scope: coroutines started from clicks, the permission callback, the fetch
    // and the draw-phase capture are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // One layer is reused for every capture; each new recording replaces the previous one.
    val graphicsLayer = rememberGraphicsLayer()
    val leaderboardViewModel = LocalLeaderboardViewModel.current
    val rankedSession by viewModel.rankedSession.collectAsState()
    var selectedTheme by remember { mutableStateOf(ScrollTheme.LIGHT) }
    var rankData by remember { mutableStateOf<RankData?>(null) }
    var isLoadingRanks by remember { mutableStateOf(true) }
    var hasSavedToPhotos by remember { mutableStateOf(false) }
    // Null means no capture exists yet, so each export function returns at once. Setting it back
    // to null makes the next draw record again.
    var capturedScreenshot by remember { mutableStateOf<ImageBitmap?>(null) }

    // Flipped to true only by RankedScrollContent's completion callback and never reset here. It
    // gates the capture, the theme switch and the share buttons.
    var animationsComplete by remember { mutableStateOf(false) }
    var captureKey by remember { mutableIntStateOf(0) }

    val dimensions = adaptiveDimensions()

    // Drop the old capture after a theme change so the scroll gets recorded again
    LaunchedEffect(selectedTheme) {
        // On first composition this is false, so the effect does nothing. It only acts on later
        // theme changes made after the scroll has finished.
        if (animationsComplete) {
            // The capture is dropped 300 ms after the switch, so the new recording is taken after
            // that pause rather than at the moment of the change.
            delay(300)
            // capturedScreenshot is read inside drawWithContent, so setting it to null invalidates
            // the draw and the next pass records the newly themed scroll.
            capturedScreenshot = null
            captureKey++
        }
    }

    // Writes the capture to the app cache, exposes it through FileProvider and fires the Stories
    // add intent. Nothing is sent if no capture exists yet.
    suspend fun shareToInstagramStories() {
        val imageBitmap = capturedScreenshot ?: return
        try {
            // Save the image to a temporary file
            val cachePath = File(context.cacheDir, "shares").apply { mkdirs() }
            // The millisecond timestamp gives each share its own file name. Files in the shares
            // folder are not removed here.
            val imageFile = File(cachePath, "mapgame-scroll-${System.currentTimeMillis()}.png")

            // Convert and save bitmap
            withContext(Dispatchers.IO) {
                // PNG compression runs on the IO dispatcher. The quality value 100 has no effect
                // on PNG, which is lossless.
                FileOutputStream(imageFile).use { out ->
                    imageBitmap.asAndroidBitmap()
                        .compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }

            // Get content URI
            val contentUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imageFile
            )

            // Create Instagram Stories intent
            val intent = Intent("com.instagram.share.ADD_TO_STORY").apply {
                // Both background extras receive the same color string, so the story background is
                // a single color.
                type = "image/*"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra("interactive_asset_uri", contentUri)
                putExtra("source_application", context.packageName)
                putExtra("content_url", "https://play.google.com/store/apps/details?id=${context.packageName}")
                putExtra("top_background_color", "#1f1b26")
                putExtra("bottom_background_color", "#1f1b26")
            }

            // Read access is granted explicitly to the Stories package as well as by flag on the
            // intent. If no activity is found, a toast is shown instead.
            context.findActivity()?.let { activity ->
                // Grant URI permission to Instagram
                activity.grantUriPermission(
                    "com.instagram.android",
                    contentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // If nothing handles this action, startActivity throws. The catch below turns that
                // into an error toast that includes the exception message.
                activity.startActivity(intent)
            } ?: withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Instagram Stories sharing is not available",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Error sharing to Instagram: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // Writes the capture straight into the public Pictures directory. It is reached either
    // directly or from the permission launcher after a grant.
    suspend fun saveToPhotos() {
        val imageBitmap = capturedScreenshot ?: return
        try {
            // Target file in the public Pictures folder
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // Same timestamped naming as the share paths, so repeated saves create separate files
            // rather than overwriting one.
            val imageFile = File(picturesDir, "mapgame-scroll-${System.currentTimeMillis()}.png")

            // Save bitmap to file
            withContext(Dispatchers.IO) {
                FileOutputStream(imageFile).use { out ->
                    imageBitmap.asAndroidBitmap()
                        .compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }

            // The media scan makes the new file show up in gallery apps. Its callback only logs
            // the resulting content URI.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(imageFile.path),
                arrayOf("image/png")
            ) { _, uri ->
                Log.d("RankedScrollScreen", "Image saved: $uri")
            }

            // Haptic, flag and toast run on Main only after the file write has returned without an
            // exception.
            withContext(Dispatchers.Main) {
                hapticsManagerRef.playHeavy()
                hasSavedToPhotos = true
                Toast.makeText(context, "Image saved to Pictures", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            // Failures are logged, and the user is told that nothing was saved.
            Log.e("RankedScrollScreen", "Error saving image", e)
            Toast.makeText(context, "Could not save the image", Toast.LENGTH_SHORT).show()
        }
    }

    // Same cache-and-FileProvider steps as the Stories path, but it opens the system chooser.
    // Failures are only logged, so the user sees nothing when sharing fails.
    suspend fun showShareSheet() {
        val imageBitmap = capturedScreenshot ?: return

        try {
            // The shares folder is also used by the Stories path, so the provider's configured
            // paths must cover this directory. getUriForFile throws when they do not.
            val cachePath = File(context.cacheDir, "shares").apply { mkdirs() }
            val imageFile = File(cachePath, "mapgame-scroll-${System.currentTimeMillis()}.png")

            withContext(Dispatchers.IO) {
                FileOutputStream(imageFile).use { out ->
                    imageBitmap.asAndroidBitmap().compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        out
                    )
                }
            }

            val contentUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imageFile,
            )

            // EXTRA_STREAM carries the content URI. The read-grant flag lets the app the user
            // picks open the private cache file.
            Intent().apply {
                action = Intent.ACTION_SEND
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, contentUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.let { shareIntent ->
                val chooser = Intent.createChooser(shareIntent, null)
                // The flag is put on the chooser too, so the grant applies when the URI goes
                // through the chooser activity.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // Grants read access to each package the package manager resolves for the chooser
                // intent before starting it. With no activity found, neither the grants nor the
                // chooser happen.
                context.findActivity()?.let { activity ->
                    activity.packageManager
                        .queryIntentActivities(
                            chooser,
                            PackageManager.MATCH_DEFAULT_ONLY
                        )
                        .forEach { activityInfo ->
                            activity.grantUriPermission(
                                activityInfo.activityInfo.packageName,
                                contentUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                        }
                    activity.startActivity(chooser)
                }
            }
        } catch (e: Exception) {
            Log.e("RankedScrollScreen", "Error sharing image", e)
        }
    }

    // On a denial the callback does nothing, so the save is silently skipped.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            scope.launch {
                saveToPhotos()
            }
        }
    }

    // Runs once per entry into composition. isLoadingRanks stays true until fetchRanks reports
    // false through its loading callback.
    LaunchedEffect(Unit) {
        isLoadingRanks = true
        try {
            // The try wraps only the launch call. Exceptions thrown later inside the launched
            // fetch are not caught by this block.
            scope.launch {
                fetchRanks(
                    leaderboardViewModel,
                    { fetchedRankData -> rankData = fetchedRankData },
                    { loading -> isLoadingRanks = loading },
                )
            }
        } catch (e: Exception) {
            Log.e("RankedScrollScreen", "Error fetching ranks", e)
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // While loading, only the LoadingView is composed, so no capture or export can happen
        // before rank data has finished loading.
        if (isLoadingRanks) {
            LoadingView()
        } else {
            // The header text comes from the session's final score through
            // getRankedScrollScreenHeader.
            RankedScrollHeader(rankedSession.finalScore)
            // rankData may still be null here when the fetch finished without delivering data.
            // RankedScrollContent receives it as nullable.
            RankedScrollContent(
                mapPaths = wargamesPathsManagerRef.wargamesPaths,
                rankedSession = rankedSession,
                allCountriesData = viewModel.allCountries,
                data = rankData,
                theme = selectedTheme,
                hapticsManager = hapticsManagerRef,
                onAnimationsComplete = { animationsComplete = true },
                modifier = Modifier
                    .padding(20.dp)
                    .drawWithContent {
                        // The scroll is drawn to the screen first. The same content is then
                        // replayed into the graphics layer only when a capture is needed.
                        drawContent()
                        // Record the finished scroll once so it can be shared or saved
                        if (animationsComplete && capturedScreenshot == null) {
                            // Recording happens in the draw phase, which is why capture is tied to
                            // drawWithContent rather than to a click.
                            graphicsLayer.record {
                                this@drawWithContent.drawContent()
                            }
                            // toImageBitmap suspends, so the conversion runs in a coroutine. The
                            // state stays null until it completes, and the share buttons do
                            // nothing during that gap.
                            scope.launch {
                                capturedScreenshot = graphicsLayer.toImageBitmap()
                            }
                        }
                    },
            )
            // The switch appears only after the animations finish, so a theme change always
            // happens on a completed scroll.
            AnimatedVisibility(visible = animationsComplete, enter = fadeIn()) {
                ScrollThemeSwitch(
                    height = dimensions.themeSwitchHeight,
                    width = dimensions.themeSwitchWidth,
                    padding = dimensions.baseSpacing / 2,
                    onIcon = R.drawable.moon,
                    offIcon = R.drawable.sun,
                    onCheckedChanged = {
                        selectedTheme = if (it) {
                            // A checked switch means DARK and unchecked means LIGHT. The initial
                            // state is LIGHT.
                            ScrollTheme.DARK
                        } else {
                            ScrollTheme.LIGHT
                        }
                    },
                    modifier = Modifier
                        .padding(dimensions.baseSpacing * 2),
                )
            }
            // The weighted spacer takes the leftover height, which pushes the share buttons to the
            // bottom of the column.
            Spacer(modifier = Modifier.weight(1f))
            AnimatedVisibility(visible = animationsComplete, enter = fadeIn()) {
                ShareButtons(
                    onSaveToPhotos = {
                        scope.launch {
                            // With the permission already granted it saves at once. Otherwise the
                            // launcher asks first and saves only on a grant. The permission is only
                            // checked on Android 9 and below; Android 10 and later save without
                            // requesting storage permission (Android 10 through the manifest's
                            // requestLegacyExternalStorage).
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                // On API levels above P the permission check is skipped and the
                                // save runs at once.
                                saveToPhotos()
                            } else {
                                // The launcher shows the system dialog, and saveToPhotos runs
                                // later from the result callback only if access is granted.
                                storagePermissionLauncher.launch(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                            }
                        }
                    },
                    onShareToInstagram = {
                        scope.launch {
                            shareToInstagramStories()
                        }
                    },
                    onShare = {
                        scope.launch {
                            showShareSheet()
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = dimensions.baseSpacing * 2)
                        .padding(bottom = dimensions.baseSpacing * 4),
                )
            }
        }
    }
}

/**
 * Lays out three labelled buttons across the row with SpaceBetween spacing, in Stories, Gallery,
 * More order, and passes each click to its callback without any logic of its own.
 */
@Composable
fun ShareButtons(
    onSaveToPhotos: () -> Unit,
    onShareToInstagram: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = adaptiveDimensions()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = dimensions.baseSpacing * 4),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        ShareButton(
            text = "IG Stories",
            icon = R.drawable.camera,
            onClick = onShareToInstagram,
        )
        ShareButton(
            text = "Gallery",
            icon = R.drawable.picture,
            onClick = onSaveToPhotos,
        )
        ShareButton(
            text = "More",
            icon = R.drawable.share2,
            onClick = onShare,
        )
    }
}

/**
 * An icon above an uppercase label. The whole column is clickable, so tapping either the icon or
 * the text triggers onClick.
 */
@Composable
private fun ShareButton(
    text: String,
    icon: Int,
    onClick: () -> Unit,
) {
    val dimensions = adaptiveDimensions()
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(dimensions.baseSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null because the text label below already names the action.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(dimensions.baseSpacing * 3.5f),
        )
        // Locale.ROOT keeps the uppercasing the same on every device locale, avoiding
        // locale-specific rules such as Turkish dotted i.
        Text(
            text = text.uppercase(Locale.ROOT),
            fontSize = dimensions.tabFontSize,
            fontFamily = tvcdFont,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shows a spinner with a title and subtitle pair from loadingMessages that changes every two
 * seconds until the view leaves composition.
 */
@Composable
fun LoadingView(modifier: Modifier = Modifier) {
    val dimensions = adaptiveDimensions()
    // The starting message is random. loadingMessages must not be empty, because random() on an
    // empty range throws.
    var currentIndex by remember { mutableIntStateOf(loadingMessages.indices.random()) }

    LaunchedEffect(Unit) {
        delay(2000)
        // The loop ends only when the effect is cancelled as the view leaves composition.
        // Wrap-around example: with five messages, index 4 advances to (4 + 1) % 5 = 0.
        while (true) {
            currentIndex = (currentIndex + 1) % loadingMessages.size
            delay(2000)
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dimensions.baseSpacing * 2),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dimensions.baseSpacing * 2)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.scale(1.5f),
                color = MaterialTheme.colorScheme.primary
            )

            Spacer(Modifier.height(dimensions.baseSpacing * 2))

            // Each AnimatedContent cross-fades over 300 ms when its target changes. If two
            // consecutive messages share the same title, only the subtitle animates.
            AnimatedContent(
                targetState = loadingMessages[currentIndex].first,
                transitionSpec = {
                    fadeIn(animationSpec = tween(300)) togetherWith
                            fadeOut(animationSpec = tween(300))
                },
                label = "title"
            ) { title ->
                Text(
                    text = title,
                )
            }

            // The subtitle is the pair's second element and animates separately from the title.
            AnimatedContent(
                targetState = loadingMessages[currentIndex].second,
                transitionSpec = {
                    fadeIn(animationSpec = tween(300)) togetherWith
                            fadeOut(animationSpec = tween(300))
                },
                label = "subtitle"
            ) { subtitle ->
                Text(
                    text = subtitle,
                )
            }
        }
    }
}

/**
 * Centres the score-dependent heading across the full width, with more space above it than below.
 */
@Composable
fun RankedScrollHeader(finalScore: Int, modifier: Modifier = Modifier) {
    val dimensions = adaptiveDimensions()
    Text(
        text = getRankedScrollScreenHeader(finalScore),
        modifier = modifier
            .fillMaxWidth()
            .padding(top = dimensions.baseSpacing * 4)
            .padding(bottom = dimensions.baseSpacing * 2),
        textAlign = TextAlign.Center,
    )
}
