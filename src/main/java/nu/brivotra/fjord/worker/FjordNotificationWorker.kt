/*
 * Checks the currently selected server in the background. It pings the server and posts an offline
 * alert, then, if a token is present, polls for missed messages. It notifies with the message
 * count or with a decrypted preview of the newest message. Each run builds its own database,
 * repository and notification helper from the application context. A decryption failure only falls
 * back to the count text, while any other exception asks WorkManager to retry.
 */
package nu.brivotra.fjord.worker

import android.content.Context
import android.util.Base64
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import nu.brivotra.fjord.data.FjordDatabase
import nu.brivotra.fjord.data.FjordRepository
import nu.brivotra.fjord.util.FjordCrypto
import nu.brivotra.fjord.util.NotificationHelper
import timber.log.Timber

class FjordNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val db = FjordDatabase.getInstance(applicationContext)
        val repository = FjordRepository(db.fjordDao())
        val notificationHelper = NotificationHelper(applicationContext)

        try {
            // With no selected server, nothing is checked and the work still succeeds.
            val server = db.fjordDao().getSelectedServerSync()
            
            if (server != null) {
                // 1. Verificar Status de Conectividade
                val status = repository.pingServer(server.url, server.allowInsecureSsl)
                // An offline result does not stop the run, so message polling is still attempted
                // afterwards.
                if (!status.isOnline) {
                    notificationHelper.showStatusNotification(
                        title = "Alerta de Servidor",
                        message = "O servidor ${server.name} está offline!"
                    )
                }

                // 2. Buscar Mensagens Pendentes (Background Polling)
                val token = server.customUserAgent
                val sharedSecretHex = server.sharedSecretHex

                // A blank token skips message polling entirely.
                if (token.isNotBlank()) {
                    val pendingMessages = repository.checkMissedMessages(server, token)
                    if (pendingMessages.isNotEmpty()) {
                        // Se houver PSK, tenta decifrar a última mensagem para mostrar preview
                        var previewMessage = "Você recebeu ${pendingMessages.size} novas mensagens."
                        if (sharedSecretHex.isNotBlank()) {
                            try {
                                val seed = hexToBytes(sharedSecretHex)
                                val keys = FjordCrypto.deriveKeys(seed)
                                // Only the last message in the list is Base64-decoded and
                                // decrypted for the preview.
                                val encryptedBody = Base64.decode(pendingMessages.last(), Base64.DEFAULT)
                                val decryptedBody = FjordCrypto.decrypt(encryptedBody, keys)
                                previewMessage = "Nova mensagem: ${String(decryptedBody, Charsets.UTF_8)}"
                            } catch (e: Exception) {
                                Timber.e(e, "Native decryption failed")
                            }
                        }

                        notificationHelper.showStatusNotification(
                            title = "Fjord App",
                            message = previewMessage,
                            badgeCount = pendingMessages.size
                        )
                    }
                }
            }
            return Result.success()
        } catch (e: Exception) {
            // Exceptions from the database, the ping or the polling step end up here.
            Timber.e(e, "Error in FjordNotificationWorker")
            return Result.retry()
        }
    }

    /**
     * Converts each pair of hex characters into one byte. For example, "0aff" gives [10, -1],
     * because toByte wraps 255 to -1. The length is halved with integer division, so an odd
     * trailing character is ignored. A non-hex pair throws NumberFormatException.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val data = ByteArray(hex.length / 2)
        for (i in data.indices) {
            val index = i * 2
            data[i] = hex.substring(index, index + 2).toInt(16).toByte()
        }
        return data
    }
}
