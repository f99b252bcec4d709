/*
 * Runs a hands-free voice assistant screen: it asks for the microphone permission and then a set
 * of optional ones, and starts a speech controller that delivers final commands. Each command is
 * resolved on one background thread through a cascade: a name prompt, then the memory store, then
 * the brain client, then the action planner. The result is then executed, saved to memory and
 * spoken on the main thread. The recognizer is paused while the reply plays and restarted
 * afterwards. The Compose state values statusText, audioLevel and isSpeaking are shared between
 * the speech callbacks and the screen, and they drive an animated bar visualizer. Helper
 * composables and functions for cards, audio routes, notification access and memory summaries sit
 * alongside.
 */
package ar.velvolio.relojcompanion

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ar.velvolio.relojcompanion.actions.ActionDecision
import ar.velvolio.relojcompanion.actions.ActionExecutor
import ar.velvolio.relojcompanion.actions.ActionRouter
import ar.velvolio.relojcompanion.actions.CompanionAction
import ar.velvolio.relojcompanion.actions.InstalledAppCatalog
import ar.velvolio.relojcompanion.core.AppSettings
import ar.velvolio.relojcompanion.core.MemorySnapshot
import ar.velvolio.relojcompanion.core.MiiaMemoryStore
import ar.velvolio.relojcompanion.model.GeminiActionPlanner
import ar.velvolio.relojcompanion.model.GroqActionPlanner
import ar.velvolio.relojcompanion.model.MiiaBrainClient
import ar.velvolio.relojcompanion.model.PhiCommandPlanner
import ar.velvolio.relojcompanion.ui.theme.RelojCompanionPhiTheme
import ar.velvolio.relojcompanion.updates.AvailableUpdate
import ar.velvolio.relojcompanion.voice.HandsFreeSpeechController
import ar.velvolio.relojcompanion.voice.VoiceResponder
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Hosts the Compose screen inside the app theme; it keeps no state of its own, since all of it
 * lives in values remembered by AssistantHome.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RelojCompanionPhiTheme {
                AssistantHome()
            }
        }
    }
}

/**
 * What resolveTurn hands back to the UI thread: the decision to execute, the status line to show
 * and what to say when the executor returns nothing.
 */
private data class VoiceTurnResult(
    val decision: ActionDecision,
    val statusText: String,
    val spokenFallback: String
)

/**
 * Builds the services once per context, runs the permission flow, and owns the listen, resolve,
 * execute, speak and listen-again loop through a DisposableEffect keyed on the microphone
 * permission.
 */
@Composable
private fun AssistantHome() {
    val context = LocalContext.current
    val installedApps = remember(context) { InstalledAppCatalog(context) }
    val appSettings = remember(context) { AppSettings(context) }
    /**
     * Settings are read once per context, so a value changed later in storage is not seen here
     * until the context changes.
     */
    val settings = remember(context) { appSettings.load() }
    val fallbackRouter = remember(context) { ActionRouter(installedApps) }
    val planner = remember(context) {
        PhiCommandPlanner(
            router = fallbackRouter,
            cloudPlanners = listOf(
                GeminiActionPlanner(installedApps),
                GroqActionPlanner(installedApps)
            )
        )
    }
    val executor = remember(context) { ActionExecutor(context) }
    val memoryStore = remember(context) { MiiaMemoryStore(context) }
    /**
     * Keyed on the bridge URL rather than the context, so a different base URL yields a new
     * client.
     */
    val miiaBrain = remember(settings.voiceBridgeBaseUrl) { MiiaBrainClient(settings.voiceBridgeBaseUrl) }
    val voiceResponder = remember(context) { VoiceResponder(context) }
    // Kept per context, so it is shut down with the screen, not when the permission effect below is
    // rebuilt.
    DisposableEffect(voiceResponder) { onDispose { voiceResponder.shutdown() } }
    /**
     * Checked once per context and used only to decide whether the visualizer is drawn as active.
     */
    val recognizerAvailable = remember(context) { SpeechRecognizer.isRecognitionAvailable(context) }
    val requestedPermissions = remember { arrayOf(Manifest.permission.RECORD_AUDIO) }
    /**
     * READ_CALENDAR is always added, POST_NOTIFICATIONS only from API 33, and the Bluetooth pair
     * only from API 31, so on API 30 the array holds just READ_CALENDAR and is never empty.
     */
    val optionalPermissions = remember {
        buildList {
            add(Manifest.permission.READ_CALENDAR)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            }
        }.toTypedArray()
    }
    /**
     * Acts only as a key: bumping it forces permissionsGranted to be recomputed after a request
     * returns, whatever the user chose.
     */
    var permissionsVersion by remember { mutableStateOf(0) }
    var statusText by remember {
        mutableStateOf("Preparando escucha automática...")
    }
    /**
     * These flags keep each request from being launched more than once while this composition
     * keeps its remembered state.
     */
    var hasRequestedPermissions by remember { mutableStateOf(false) }
    var hasRequestedOptionalPermissions by remember { mutableStateOf(false) }
    /**
     * Loaded on first composition and replaced after every completed exchange, so the snapshot a
     * turn sees is the one from the previous reply.
     */
    var memorySnapshot by remember { mutableStateOf(memoryStore.loadSnapshot()) }
    /**
     * Mutable holders let the speech callbacks, created before the controller exists, reach
     * whichever controller is current; they are null between dispose and rebuild, so invoking them
     * does nothing then.
     */
    val restartListeningAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val pauseListeningAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    /**
     * Level values used below: 0.08 idle, 0.1 while processing, 0.12 when listening starts, 0.65
     * while speaking, otherwise whatever the recognizer reports.
     */
    var audioLevel by remember { mutableStateOf(0.08f) }
    var isSpeaking by remember { mutableStateOf(false) }
    // Re-evaluated every time a permission request returns.
    val permissionsGranted = remember(permissionsVersion) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }
    /**
     * The result map is ignored; the recomputed checkSelfPermission call is the only source of
     * truth for the microphone.
     */
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        permissionsVersion += 1
    }

    /**
     * Runs once, on first composition, and asks only for the microphone.
     */
    LaunchedEffect(Unit) {
        if (!permissionsGranted && !hasRequestedPermissions) {
            hasRequestedPermissions = true
            permissionLauncher.launch(requestedPermissions)
        }
    }

    /**
     * Re-runs when the microphone grant flips, so optional permissions are requested only after
     * the microphone is granted; if it stays denied they are never asked for.
     */
    LaunchedEffect(permissionsGranted) {
        if (permissionsGranted && !hasRequestedOptionalPermissions && optionalPermissions.isNotEmpty()) {
            hasRequestedOptionalPermissions = true
            permissionLauncher.launch(optionalPermissions)
        }
    }

    /**
     * Torn down and rebuilt whenever permissionsGranted changes, giving a fresh controller and
     * worker; it still runs without the permission so the status text explains why nothing is
     * heard.
     */
    DisposableEffect(context, permissionsGranted) {
        val uiHandler = Handler(Looper.getMainLooper())
        // A single thread runs turns one at a time, so a command heard while another is still
        // resolving waits in the queue.
        val commandExecutor = Executors.newSingleThreadExecutor()
        val speechController = HandsFreeSpeechController(
            context = context,
            onFinalCommand = { heard ->
                audioLevel = 0.1f
                statusText = "Procesando tu pedido con la cascada de MiiA."
                val snapshotForTurn = memorySnapshot
                // Resolve the turn off the main thread, then act and speak on the UI thread.
                commandExecutor.execute {
                    // Runs on the worker with the snapshot captured on the main thread when the
                    // command arrived, so later UI updates cannot change what this turn sees.
                    val turn = resolveTurn(
                        heard = heard,
                        memoryStore = memoryStore,
                        miiaBrain = miiaBrain,
                        planner = planner,
                        memorySnapshot = snapshotForTurn
                    )
                    // Execution, memory writes, Compose state changes and speech all happen back
                    // on the main looper.
                    uiHandler.post {
                        val executionResult = executor.execute(turn.decision)
                        // Empty results fall through in order: if the executor returns "" and the
                        // turn's fallback is also blank, the assistant says "Hecho.".
                        val spokenText = executionResult.ifBlank { turn.spokenFallback }.ifBlank { "Hecho." }
                        // The exchange is stored before the snapshot is reloaded, so the new
                        // snapshot already includes it; the introduction is marked done once a
                        // name exists.
                        memoryStore.rememberExchange(heard, spokenText)
                        memorySnapshot = memoryStore.loadSnapshot()
                        if (memorySnapshot.name.isNotBlank()) {
                            memoryStore.markIntroductionDone()
                        }
                        statusText = turn.statusText
                        // Listening is paused when playback starts so the recognizer is not
                        // running during the reply, and it is restarted from onComplete after a
                        // 550 ms delay.
                        voiceResponder.speak(
                            text = spokenText,
                            onSpeechStart = {
                                pauseListeningAction.value?.invoke()
                                isSpeaking = true
                                audioLevel = 0.65f
                            },
                            onComplete = {
                                isSpeaking = false
                                audioLevel = 0.08f
                                statusText = "MiiA quedó esperando tu próxima orden."
                                restartListeningAction.value?.invoke()
                            }
                        )
                    }
                }
            },
            onStatusChanged = { status ->
                statusText = status
                if (!isSpeaking && status.contains("escuch", ignoreCase = true)) {
                    // A status containing "escuch" (for example "escuchando") resets the bars to
                    // the listening level, unless a reply is playing.
                    audioLevel = 0.12f
                }
            },
            onAudioLevelChanged = { level ->
                if (!isSpeaking) {
                    // Recognizer levels are dropped while speaking so the bars follow the fixed
                    // speaking level instead of the microphone.
                    audioLevel = level
                }
            }
        )
        // Bound to this controller instance; the onDispose block clears them together with the
        // controller.
        restartListeningAction.value = { speechController.restartDelayed(550L) }
        pauseListeningAction.value = { speechController.pause() }
        // The controller exists either way but only starts listening when the microphone is
        // granted.
        if (permissionsGranted) {
            speechController.resume()
        } else {
            statusText = "Necesito permiso de micrófono para poder escucharte."
        }
        onDispose {
            // The worker is stopped before the controller is torn down.
            commandExecutor.shutdownNow()
            speechController.destroy()
            // With the holders cleared, a reply still playing when this effect is disposed finds
            // null in onComplete and does not restart the destroyed controller.
            restartListeningAction.value = null
            pauseListeningAction.value = null
        }
    }

    /**
     * Full-screen vertical gradient with a centered column of logo, titles and the visualizer.
     */
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF061120),
                        Color(0xFF0B1837),
                        Color(0xFF13284D)
                    )
                )
            )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.logo_miia),
                contentDescription = "Logo MiiA",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(28.dp)),
                contentScale = ContentScale.FillWidth
            )
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "Asistente MiiA",
                color = Color(0xFFEAF6FF),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "v1.4.4",
                color = Color(0xFF8FB3D9),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(28.dp))
            // The bars only react when the microphone is granted and a recognizer exists on the
            // device; otherwise they stay at the idle floor.
            MiiaVoiceVisualizer(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .height(140.dp),
                level = audioLevel,
                isSpeaking = isSpeaking,
                active = permissionsGranted && recognizerAvailable
            )
        }
    }
}

/**
 * Chooses one reply per utterance in a fixed order: name prompt, memory reply, brain reply, then
 * the planner, which always returns something.
 */
private fun resolveTurn(
    heard: String,
    memoryStore: MiiaMemoryStore,
    miiaBrain: MiiaBrainClient,
    planner: PhiCommandPlanner,
    memorySnapshot: MemorySnapshot
): VoiceTurnResult {
    // The memory store processes the utterance first, on every turn, so its side effects happen
    // even when the name prompt wins below.
    val memoryReply = memoryStore.processUserInput(heard)
    val freshSnapshot = memoryStore.loadSnapshot()
    // The name prompt outranks any memory reply already produced for this same utterance.
    if (memoryStore.shouldAskForUserName(heard)) {
        memoryStore.markAwaitingName()
        val askName = "Hola. Me alegra escucharte. Antes de seguir, ¿cómo te llamás?"
        return VoiceTurnResult(
            decision = ActionDecision(
                action = CompanionAction.SpeakOnly(askName),
                speechReply = askName,
                phaseLabel = "ask_user_name"
            ),
            statusText = "Primer saludo detectado. Te pido tu nombre para personalizar la charla.",
            spokenFallback = askName
        )
    }
    if (memoryReply != null) {
        return VoiceTurnResult(
            decision = ActionDecision(
                action = CompanionAction.SpeakOnly(memoryReply),
                speechReply = memoryReply,
                phaseLabel = "memory_reply"
            ),
            statusText = "Memoria actualizada. Te respondo y vuelvo a escuchar.",
            spokenFallback = memoryReply
        )
    }
    // The brain receives the snapshot reloaded after processUserInput; a null answer means no
    // reply and falls through to the planner.
    val brainReply = miiaBrain.ask(heard, freshSnapshot)
    if (brainReply != null) {
        // A blank spokenReply falls back to the plain reply text.
        val spoken = brainReply.spokenReply.ifBlank { brainReply.reply }
        return VoiceTurnResult(
            decision = ActionDecision(
                action = CompanionAction.SpeakOnly(spoken),
                speechReply = spoken,
                phaseLabel = brainReply.source
            ),
            statusText = "MiiA respondió desde su cerebro principal. Vuelvo a escuchar.",
            spokenFallback = spoken
        )
    }
    // The planner receives the snapshot captured when the command arrived, not the reloaded one,
    // and its decision carries its own action and speech.
    val planned = planner.plan(heard, memorySnapshot)
    return VoiceTurnResult(
        decision = planned.decision,
        statusText = "Sin respuesta del cerebro. Resuelvo con ${planned.source} y vuelvo a escuchar.",
        spokenFallback = planned.decision.speechReply
    )
}

// Prefers Bluetooth, then wired headsets, then the built-in speaker.
private fun detectAudioRoute(context: Context): String {
    // Returns a fixed message when the audio service is missing instead of failing.
    val audioManager = context.getSystemService(AudioManager::class.java) ?: return "Audio no disponible"
    val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    return when {
        // The first matching branch wins: with both a Bluetooth and a wired output present, the
        // result is Bluetooth.
        outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } ->
            "Auriculares Bluetooth"
        outputs.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET } ->
            "Auriculares por cable"
        outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } -> "Parlante del teléfono"
        else -> outputs.firstOrNull()?.productName?.toString() ?: "Ruta de audio desconocida"
    }
}

/**
 * Reads the secure setting listing enabled notification listeners; a missing setting becomes ""
 * and gives false, otherwise the check is a substring match on the package name.
 */
private fun hasNotificationAccess(context: Context): Boolean {
    val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: ""
    return enabled.contains(context.packageName)
}

/**
 * runCatching swallows any failure to start the activity, for example when nothing can open the
 * URL; NEW_TASK is needed because the context may not be an activity.
 */
private fun openExternalUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Joins one sentence per non-empty section, showing at most 2 preferences, 2 facts, 3 tasks and 4
 * shopping items, and only counts for thoughts, exchanges and summaries.
 */
private fun buildMemorySummary(snapshot: MemorySnapshot): String {
    val parts = mutableListOf<String>()
    if (snapshot.name.isNotBlank()) {
        parts += "Nombre guardado: ${snapshot.name}."
    }
    if (snapshot.preferences.isNotEmpty()) {
        parts += "Preferencias: ${snapshot.preferences.take(2).joinToString(", ")}."
    }
    if (snapshot.facts.isNotEmpty()) {
        parts += "Datos recordados: ${snapshot.facts.take(2).joinToString(". ")}."
    }
    if (snapshot.tasks.isNotEmpty()) {
        parts += "Pendientes: ${snapshot.tasks.take(3).joinToString(". ")}."
    }
    if (snapshot.shoppingItems.isNotEmpty()) {
        parts += "Compras: ${snapshot.shoppingItems.take(4).joinToString(", ")}."
    }
    if (snapshot.thoughts.isNotEmpty()) {
        parts += "Pensamientos guardados: ${snapshot.thoughts.size}."
    }
    if (snapshot.recentExchanges.isNotEmpty()) {
        parts += "Conversaciones recientes guardadas: ${snapshot.recentExchanges.size}."
    }
    if (snapshot.summaries.isNotEmpty()) {
        parts += "Resúmenes compactos: ${snapshot.summaries.size}."
    }
    if (snapshot.lastUpdatedAt.isNotBlank()) {
        parts += "Última actualización: ${snapshot.lastUpdatedAt}."
    }
    // Integer division rounds down: 1500 stored bytes shows as 1 KB and 900 bytes as 0 KB.
    parts += "Uso estimado: ${snapshot.storedBytes / 1024} KB."
    return parts.joinToString(" ").ifBlank {
        "Todavía no hay memoria persistente guardada."
    }
}

/**
 * A 999 dp corner radius exceeds half the pill's height, so both ends render fully round.
 */
@Composable
private fun StatusPill(label: String) {
    Box(
        modifier = Modifier
            .background(Color(0x2237C6FF), RoundedCornerShape(999.dp))
            .border(
                width = 1.dp,
                color = Color(0x3379F3FF),
                shape = RoundedCornerShape(999.dp)
            )
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(
            text = label,
            color = Color(0xFFEAF6FF),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Generic titled card sharing the translucent container color used by the other cards.
 */
@Composable
private fun InfoCard(title: String, body: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x1CEAF6FF))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                color = Color(0xFFFFFFFF),
                fontWeight = FontWeight.Bold
            )
            Text(
                text = body,
                color = Color(0xFFD6E8FF)
            )
        }
    }
}

/**
 * Explains the special notification access and hands navigation to the caller through
 * onOpenSettings.
 */
@Composable
private fun NotificationAccessCard(onOpenSettings: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x1CEAF6FF))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Falta activar notificaciones",
                color = Color(0xFFFFFFFF),
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Para que MiiA lea mensajes y avisos del teléfono, activá el acceso a notificaciones. Si Android dice que está restringido, abrí Información de la app, tocá el menú de tres puntos y permití configuración restringida para esta APK.",
                color = Color(0xFFD6E8FF)
            )
            Button(onClick = onOpenSettings) {
                Text("Ir a Ajustes")
            }
        }
    }
}

/**
 * Shows update details and leaves the actual download to the onDownload callback.
 */
@Composable
private fun UpdateCard(update: AvailableUpdate, onDownload: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x2BC873FF))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = update.title,
                color = Color(0xFFFFFFFF),
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Versión nueva: ${update.versionName}. ${update.message}",
                color = Color(0xFFF8EEFF)
            )
            // The publication line appears only when the date text is not blank.
            if (update.publishedAt.isNotBlank()) {
                Text(
                    text = "Publicada: ${update.publishedAt}",
                    color = Color(0xFFE8D7FF)
                )
            }
            Button(onClick = onDownload) {
                Text("Descargar actualización")
            }
        }
    }
}

/**
 * FlowRow needs the experimental opt-in; it wraps the app chips onto extra lines as width runs
 * out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppListCard(appLabels: List<String>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x1CEAF6FF))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Apps detectadas en este celular",
                color = Color(0xFFFFFFFF),
                fontWeight = FontWeight.Bold
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                appLabels.forEach { label ->
                    Box(
                        modifier = Modifier
                            .background(Color(0x223A7AFE), RoundedCornerShape(999.dp))
                            .border(1.dp, Color(0x333A7AFE), RoundedCornerShape(999.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Text(text = label, color = Color(0xFFDCEBFF))
                    }
                }
            }
            Text(
                text = "MiiA puede intentar abrir cualquiera de estas apps por nombre.",
                color = Color(0xFFD6E8FF)
            )
        }
    }
}

/**
 * Lists the example commands in order, followed by a fixed note on how Android grants normal and
 * special permissions.
 */
@Composable
private fun CommandsCard(commands: List<String>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x1CEAF6FF))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Ejemplos de comandos",
                color = Color(0xFFFFFFFF),
                fontWeight = FontWeight.Bold
            )
            commands.forEach { command ->
                Text(
                    text = command,
                    color = Color(0xFFD6E8FF)
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Android no permite otorgar todos los accesos especiales al instalar. " +
                    "Los permisos normales se piden al abrir la app; los accesos especiales como notificaciones se activan desde Ajustes.",
                color = Color(0xFFAED2F8)
            )
        }
    }
}

/**
 * The preview renders the full AssistantHome, so its remembered services are built with the
 * preview's context.
 */
@Preview
@Composable
private fun AssistantHomePreview() {
    RelojCompanionPhiTheme {
        AssistantHome()
    }
}

/**
 * Draws 21 vertical bars whose height follows the smoothed level, with a slow pulse that only
 * shows while speaking.
 */
@Composable
private fun MiiaVoiceVisualizer(
    modifier: Modifier = Modifier,
    level: Float,
    isSpeaking: Boolean,
    active: Boolean
) {
    // The pulse swings between 0.92 and 1.08 over 1100 ms and back, indefinitely.
    val transition = rememberInfiniteTransition(label = "miia_visualizer")
    val pulse by transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "miia_pulse"
    )
    // While speaking, for example, 0.65 × 1.08 = 0.702 falls inside 0.2–0.95; while listening the
    // raw level is clamped to 0.06–0.82; when inactive it is fixed at 0.06.
    val animatedLevel = if (active) {
        if (isSpeaking) {
            (pulse * level).coerceIn(0.2f, 0.95f)
        } else {
            level.coerceIn(0.06f, 0.82f)
        }
    } else {
        0.06f
    }
    // Smooths jumps between levels over 180 ms so bars do not snap.
    val animatedAmplitude by animateFloatAsState(
        targetValue = animatedLevel,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
        label = "miia_level"
    )

    Canvas(modifier = modifier) {
        // Bars span 84% of the width, centered. For a 300 px canvas that is 252 px, 12.6 px
        // spacing, about 5.3 px stroke and a 24 px left margin.
        val barCount = 21
        val occupiedWidth = size.width * 0.84f
        val spacing = occupiedWidth / (barCount - 1)
        val barWidth = spacing * 0.42f
        val centerY = size.height / 2f
        val maxBarHeight = size.height * 0.84f
        val baseColor = Color(0xFF55D6FF)
        val accentColor = Color(0xFFFF7A59)
        val startX = (size.width - occupiedWidth) / 2f

        // Bars are tallest and most accented at the center, tapering toward the edges.
        repeat(barCount) { index ->
            val distance = abs(index - (barCount - 1) / 2f)
            // (21 − 1) / 2f is 10, so the middle bar, index 10, sits at distance 0 and gets 1, and
            // both ends, at distance 10, get 1 − 10 / 11.5 ≈ 0.13.
            val profile = 1f - (distance / (barCount / 2f + 1f)).coerceIn(0f, 1f)
            // The breathing term varies from 0.92 × 0.18 ≈ 0.166 to 1.08 × 0.18 ≈ 0.194 with the
            // pulse.
            val breathing = pulse * 0.18f
            // Center bars are capped at 1: 0.78 × 1 + 0.22 + 0.18 = 1.18. Edge bars get about
            // 0.50.
            val motion = (0.78f * profile + 0.22f + breathing).coerceAtMost(1f)
            // The floor is 8% of the height; at the idle level 0.06 the computed height is at most
            // 0.06 × 0.84 ≈ 0.05 of the height, so idle bars sit on the floor.
            val barHeight = (animatedAmplitude * maxBarHeight * motion).coerceAtLeast(size.height * 0.08f)
            val x = startX + index * spacing
            // The center bar (profile 1) takes the accent color fully, while the edge bars (about
            // 0.13) stay close to the base color.
            val colorMix = profile.coerceIn(0f, 1f)
            val barColor = Color(
                red = baseColor.red + ((accentColor.red - baseColor.red) * colorMix),
                green = baseColor.green + ((accentColor.green - baseColor.green) * colorMix),
                blue = baseColor.blue + ((accentColor.blue - baseColor.blue) * colorMix),
                alpha = 0.96f
            )
            // Round caps add half the stroke width beyond each end, so drawn bars are slightly
            // taller than barHeight.
            drawLine(
                color = barColor,
                start = Offset(x, centerY - barHeight / 2f),
                end = Offset(x, centerY + barHeight / 2f),
                strokeWidth = barWidth,
                cap = StrokeCap.Round
            )
        }
    }
}
