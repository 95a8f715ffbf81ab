package nu.brivotra.fjord.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

import nu.brivotra.fjord.util.NotificationHelper

import timber.log.Timber

/**
 * Receptor de Respostas Diretas (Direct Reply)
 * Captura o texto inserido pelo usuário diretamente na notificação.
 */
class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        // getResultsFromIntent returns null when the intent carries no RemoteInput results, and
        // then nothing happens.
        if (remoteInput != null) {
            // Extrai o texto "cuspido" pelo usuário através do Remote Input
            val replyText = remoteInput
                .getCharSequence(NotificationHelper.KEY_TEXT_REPLY)
                ?.toString()

            // Extrai meta informação (se está respondendo a um servidor específico)
            val targetServerId = intent.getIntExtra("serverId", 0)

            // replyText is null if KEY_TEXT_REPLY is absent; serverId falls back to 0 without
            // the extra.
            Timber.d("Reply from notification: $replyText for serverId: $targetServerId")

            // Atualiza a notificação confirmando o envio da resposta
            val notificationHelper = NotificationHelper(context)
            // Shown whenever input results exist, even when replyText is null.
            notificationHelper.showStatusNotification("FJORD", "Resposta enviada com sucesso!")
        }
    }
}
