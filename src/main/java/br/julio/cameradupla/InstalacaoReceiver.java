package br.julio.cameradupla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Recebe o resultado do PackageInstaller.
 */
public class InstalacaoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent intent) {
        // -999 when the extra is missing. It matches no checked status, so it ends in the failure
        // toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Precisa confirmar: abre a tela do sistema.
            Intent confirma = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirma != null) {
                // Starting an activity from a receiver's context needs NEW_TASK.
                confirma.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contexto.startActivity(confirma);
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Instalado: nada a fazer.
            return;
        }
        // Falhou: mostra o motivo, se o Android mandou um.
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Toast.makeText(contexto, "Atualização não concluída"
            + (msg != null ? ": " + msg : ""), Toast.LENGTH_LONG).show();
    }
}
