package br.julio.cameradupla;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Grava a câmera traseira e a dianteira ao mesmo tempo pela API Camera2,
 * cada uma no seu arquivo MP4.
 *
 * O som vai só no arquivo da traseira: pelo fone Bluetooth
 * (MediaRecorder.AudioSource.VOICE_COMMUNICATION) quando ele está roteado,
 * senão pelo microfone do celular (MediaRecorder.AudioSource.MIC).
 */
public class Gravador {

  private static final String TAG = "CameraDupla";

  // Largura e altura com que cada arquivo é salvo (16x9).
  private static final int LARGURA = 1280;
  private static final int ALTURA  = 720;

  public interface Ouvinte {
    void aoMudar(Estado estado);
  }

  /**
   * A single shared instance is passed on every notice. Camera callbacks call aoMudar on the
   * "gravador" thread, while early exits in iniciar call it on the caller's thread.
   */
  public static class Estado {
    public boolean gravando;
    public boolean duasCameras;
    public boolean suportaDuas;
    public boolean usouBluetooth;
    /**
     * Zero means "not started". depoisDeIniciar sets it only while it is zero, so the second
     * camera starting keeps the first start time.
     */
    public long iniciadoEm;       // SystemClock.elapsedRealtime() no início
    public String mensagem = "";
  }

  private final Context ctx;
  private final Ouvinte ouvinte;
  private final Estado estado = new Estado();

  private final CameraManager gerente;
  private final AudioManager audio;

  private Handler mao;
  private HandlerThread thread;

  // Câmeras e sessões abertas, se estiverem usadas nesta rodada.
  private CameraDevice camTras, camFrente;
  private CameraCaptureSession sesTras, sesFrente;
  private MediaRecorder recTras, recFrente;
  private String idTras, idFrente;

  // Se o fone Bluetooth foi ligado como rota de som nesta rodada.
  private boolean btLigado;

  // Arquivos gerados na sessão atual (um por câmera).
  private final List<File> arquivos = new ArrayList<>();

  public Gravador(Context contexto, Ouvinte ouvinte) {
    // Only the application context is kept, so this object does not hold on to the caller's
    // context.
    this.ctx = contexto.getApplicationContext();
    this.ouvinte = ouvinte;
    this.gerente = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
    this.audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
  }

  public Estado estado() {
    return estado;
  }

  private void avisar() {
    if (ouvinte != null) ouvinte.aoMudar(estado);
  }

  // ----------------------------------------------------------------------
  // Ciclo de vida
  // ----------------------------------------------------------------------

  public void iniciar() {
    // gravando turns true only after the first recorder has started, so this guard blocks calls
    // from that point on.
    if (estado.gravando) return;

    // A round still opening, or left open by an error, is released and its thread quit first.
    if (thread != null) {
      thread.quitSafely();
      soltar();
    }

    // All camera, session and capture callbacks are delivered on this thread through mao.
    thread = new HandlerThread("gravador");
    thread.start();
    mao = new Handler(thread.getLooper());

    escolherIds();
    // Read after escolherIds has filtered the ids, so this is false when the device cannot run
    // both cameras together.
    estado.suportaDuas = idFrente != null;
    arquivos.clear();

    // If listing failed, erro has already reported it before this message replaces it.
    if (idTras == null && idFrente == null) {
      estado.mensagem = "Nenhuma câmera encontrada neste aparelho.";
      avisar();
      return;
    }

    // Bluetooth entra antes da gravação.
    ligarBluetooth();

    // A gravação começa pela traseira; sem ela, pela dianteira. A outra
    // entra depois, sem parar a gravação.
    mao.post(() -> {
      // btLigado was set by ligarBluetooth before this runs; criarRecorder reads it to pick the
      // audio source.
      try {
        if (idTras != null) abrir(idTras, true);
        else if (idFrente != null) abrir(idFrente, false);
      } catch (Exception e) {
        erro("Falha ao abrir a câmera", e);
      }
    });
  }

  public void parar() {
    if (mao != null) {
      // Teardown is queued behind pending camera callbacks on the same thread that writes these
      // fields. If iniciar never ran, it happens inline.
      mao.post(this::fecharTudo);
    } else {
      fecharTudo();
    }
  }

  private void fecharTudo() {
    soltar();
    desligarBluetooth();

    estado.gravando = false;
    estado.iniciadoEm = 0;
    // Counts every file named in criarRecorder this round. For example, it is 2 when both cameras
    // got a recorder.
    estado.mensagem = arquivos.isEmpty()
      ? "Parado."
      : "Salvo: " + arquivos.size() + (arquivos.size() == 1 ? " vídeo." : " vídeos.");
    avisar();

    if (thread != null) {
      // quitSafely lets already-queued messages finish. Clearing mao makes a later parar run
      // inline.
      thread.quitSafely();
      thread = null;
      mao = null;
    }
  }

  /** Solta os recorders, as sessões e as câmeras da rodada. */
  private void soltar() {
    // Recorders are stopped before their sessions and cameras close. Each helper swallows its own
    // failure, so the later steps still run.
    pararRecorder(recTras);
    recTras = null;
    pararRecorder(recFrente);
    recFrente = null;

    fechar(sesTras);
    sesTras = null;
    fechar(sesFrente);
    sesFrente = null;

    if (camTras != null) { camTras.close(); camTras = null; }
    if (camFrente != null) { camFrente.close(); camFrente = null; }
  }

  // ----------------------------------------------------------------------
  // Câmeras
  // ----------------------------------------------------------------------

  /**
   * Descobre a traseira e a dianteira e confirma que o aparelho realmente
   * deixa as duas funcionarem JUNTAS. Em API 30+ pergunta ao Android direto
   * (getConcurrentCameraIds). Abaixo disso, pula o filtro: a suposta segunda
   * será tentada de verdade e, se o aparelho negar, tratada como fallback.
   */
  private void escolherIds() {
    idTras = null;
    idFrente = null;

    try {
      // Ids come in list order, and the first camera of each facing wins.
      for (String id : gerente.getCameraIdList()) {
        CameraCharacteristics c = gerente.getCameraCharacteristics(id);
        Integer sentido = c.get(CameraCharacteristics.LENS_FACING);
        // Cameras that report no facing are skipped.
        if (sentido == null) continue;
        if (sentido == CameraCharacteristics.LENS_FACING_BACK && idTras == null) {
          idTras = id;
        }
        if (sentido == CameraCharacteristics.LENS_FACING_FRONT && idFrente == null) {
          idFrente = id;
        }
      }
    } catch (Exception e) {
      erro("Não consegui listar as câmeras", e);
    }

    // Below API 30 both ids are kept. The front is tried for real, and its onError falls back to
    // rear only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && idTras != null && idFrente != null) {
      boolean combina = false;
      try {
        for (Set<String> grupo : gerente.getConcurrentCameraIds()) {
          if (grupo.contains(idTras) && grupo.contains(idFrente)) {
            combina = true;
            break;
          }
        }
      } catch (Exception e) {
        Log.w(TAG, "getConcurrentCameraIds falhou", e);
      }
      if (!combina) {
        // Clearing idFrente also makes suportaDuas and duasCameras false.
        idFrente = null; // aparelho não pode as duas juntas
      }
    }

    estado.duasCameras = (idTras != null && idFrente != null);
  }

  private void abrir(String id, boolean traseira) throws CameraAccessException {
    gerente.openCamera(id, new CameraDevice.StateCallback() {
      @Override
      public void onOpened(CameraDevice dispositivo) {
        try {
          if (traseira) camTras = dispositivo;
          else camFrente = dispositivo;
          montarSessao(dispositivo, id, traseira);
        } catch (Exception e) {
          falha(traseira, "Falha ao preparar a câmera", e);
        }
      }

      @Override
      public void onDisconnected(CameraDevice dispositivo) {
        dispositivo.close();
      }

      @Override
      public void onError(CameraDevice dispositivo, int codigo) {
        dispositivo.close();
        // A rear failure ends as an error. A front failure only drops to rear only, and the rear
        // keeps recording.
        if (traseira) {
          erro("A câmera traseira não abriu (código " + codigo + ")", null);
        } else {
          // A segunda câmera falhar não derruba a gravação da primeira: avisa.
          Log.w(TAG, "frontal não abriu, código " + codigo);
          estado.duasCameras = false;
          estado.mensagem = "Só a traseira: o aparelho não deixou abrir as duas juntas.";
          avisar();
        }
      }
    }, mao);
  }

  private void montarSessao(CameraDevice cam, String id, boolean traseira) throws Exception {
    MediaRecorder rec = criarRecorder(id, traseira);
    // Stored before the session exists, so fecharTudo releases it even if configuration fails.
    if (traseira) recTras = rec; else recFrente = rec;
    Surface surf = rec.getSurface();

    // The recorder surface is the session's only output, so the recorder must be prepared first.
    cam.createCaptureSession(Collections.singletonList(surf),
      new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession sessao) {
          try {
            if (traseira) sesTras = sessao; else sesFrente = sessao;
            CaptureRequest.Builder req = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            req.addTarget(surf);
            sessao.setRepeatingRequest(req.build(), null, mao);
            rec.start();
            depoisDeIniciar(traseira);
          } catch (Exception e) {
            falha(traseira, "Falha ao iniciar a gravação", e);
          }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession sessao) {
          falha(traseira,
            "A câmera " + (traseira ? "traseira" : "dianteira") + " recusou a gravação", null);
        }
      }, mao);
  }

  /** Roda quando uma câmera começa a gravar. A segunda só abre se a primeira já engatou. */
  private void depoisDeIniciar(boolean traseira) {
    // Only the rear start opens the front, and only once (camFrente still null). A front start
    // arrives with traseira false and skips this.
    if (traseira && estado.duasCameras && camFrente == null && idFrente != null) {
      try {
        abrir(idFrente, false);
      } catch (Exception e) {
        erro("Falha ao abrir a dianteira", e);
      }
    }
    estado.gravando = true;
    if (estado.iniciadoEm == 0) {
      estado.iniciadoEm = SystemClock.elapsedRealtime();
    }
    estado.mensagem = textoGravando();
    avisar();
  }

  private String textoGravando() {
    String quais = estado.duasCameras ? "Gravando as duas câmeras" : "Gravando só a traseira";
    String som = estado.usouBluetooth ? "som pelo fone Bluetooth" : "som pelo microfone do celular";
    return quais + " · " + som + ".";
  }

  // ----------------------------------------------------------------------
  // Gravação
  // ----------------------------------------------------------------------

  private MediaRecorder criarRecorder(String id, boolean traseira) throws Exception {
    MediaRecorder rec;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      rec = new MediaRecorder(ctx);
    } else {
      //noinspection deprecation
      rec = new MediaRecorder();
    }

    // Áudio só na traseira:
    //   VOICE_COMMUNICATION quando o fone Bluetooth está roteado;
    //   MIC (microfone do celular) nos outros casos.
    if (traseira) {
      // MediaRecorder requires sources before setOutputFormat, and sizes and encoders after it,
      // all before prepare.
      rec.setAudioSource(btLigado
        ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
        : MediaRecorder.AudioSource.MIC);
    }
    rec.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

    // Bitrate do perfil 720p (ou 480p) da câmera, se houver; senão 5 Mbps.
    int bitrate = 5_000_000;
    try {
      // Assumes a numeric id usable as a CamcorderProfile camera index. Otherwise the catch keeps
      // 5 Mbps.
      int sensor = Integer.parseInt(id);
      CamcorderProfile perfil = null;
      if (CamcorderProfile.hasProfile(sensor, CamcorderProfile.QUALITY_720P)) {
        perfil = CamcorderProfile.get(sensor, CamcorderProfile.QUALITY_720P);
      } else if (CamcorderProfile.hasProfile(sensor, CamcorderProfile.QUALITY_480P)) {
        perfil = CamcorderProfile.get(sensor, CamcorderProfile.QUALITY_480P);
      }
      // The profile bitrate is used even when it is the 480P one, while the size stays 1280x720.
      if (perfil != null) bitrate = perfil.videoBitRate;
    } catch (Exception ignored) {
      // mantém o padrão
    }

    rec.setVideoEncodingBitRate(bitrate);
    rec.setVideoFrameRate(30);
    rec.setVideoSize(LARGURA, ALTURA);
    rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

    if (traseira) {
      // Audio is AAC, mono, 44100 Hz, 128 kbps, on the rear file only.
      rec.setAudioEncodingBitRate(128_000);
      rec.setAudioSamplingRate(44100);
      rec.setAudioChannels(1);
      rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    File arquivo = novoArquivo(traseira);
    // Added before prepare, so a file whose recorder later fails still counts.
    arquivos.add(arquivo);
    rec.setOutputFile(arquivo.getAbsolutePath());
    rec.setOrientationHint(orientacao(id, traseira));

    rec.prepare();
    return rec;
  }

  private int orientacao(String id, boolean traseira) {
    try {
      CameraCharacteristics c = gerente.getCameraCharacteristics(id);
      Integer sensor = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
      // With no sensor angle, 90 (rear) or 270 (front) is assumed.
      if (sensor == null) return traseira ? 90 : 270;
      // Com o aparelho em pé, as duas giram o próprio ângulo do sensor.
      return sensor;
    } catch (Exception e) {
      return traseira ? 90 : 270;
    }
  }

  private File novoArquivo(boolean traseira) {
    // Null when external storage is unavailable, so the internal files dir is used instead.
    File pasta = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    if (pasta == null) pasta = ctx.getFilesDir();
    if (!pasta.exists()) pasta.mkdirs();

    // Locale.US keeps the digits ASCII. Both files of a round differ only by the suffix.
    String momento = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    String lado = traseira ? "_traseira.mp4" : "_dianteira.mp4";
    return new File(pasta, momento + lado);
  }

  private void pararRecorder(MediaRecorder rec) {
    if (rec == null) return;
    // Separate try blocks: stop throws when nothing valid was recorded, and release must still
    // run.
    try { rec.stop(); } catch (Exception ignored) {}
    try { rec.reset(); } catch (Exception ignored) {}
    try { rec.release(); } catch (Exception ignored) {}
  }

  private void fechar(CameraCaptureSession sessao) {
    if (sessao == null) return;
    try { sessao.close(); } catch (Exception ignored) {}
  }

  // ----------------------------------------------------------------------
  // Bluetooth
  // ----------------------------------------------------------------------

  /**
   * Roteia o som pro fone Bluetooth.
   *
   * API 31+: usado setCommunicationDevice.
   * Abaixo disso: usado o SCO antigo.
   *
   * Se não houver fone, fica tudo false e a gravação segue pelo microfone
   * do celular, sem travar.
   */
  private void ligarBluetooth() {
    // Reset each round, so a previous round's route never carries over.
    btLigado = false;
    estado.usouBluetooth = false;

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        List<AudioDeviceInfo> dispositivos = audio.getAvailableCommunicationDevices();
        AudioDeviceInfo bt = null;
        for (AudioDeviceInfo d : dispositivos) {
          if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            bt = d;
            break;
          }
        }
        if (bt != null) {
          audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
          // True only when the system accepted the SCO device.
          btLigado = audio.setCommunicationDevice(bt);
        }
      } else {
        if (audio.isBluetoothScoAvailableOffCall()) {
          audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
          audio.startBluetoothSco();
          audio.setBluetoothScoOn(true);
          // Here btLigado is true as soon as SCO is requested.
          btLigado = true;
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "Bluetooth SCO não disponível", e);
      btLigado = false;
    }

    estado.usouBluetooth = btLigado;
  }

  private void desligarBluetooth() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audio.clearCommunicationDevice();
      } else {
        audio.setBluetoothScoOn(false);
        audio.stopBluetoothSco();
      }
      // The mode goes back to normal on both paths, even if clearing the route threw.
      audio.setMode(AudioManager.MODE_NORMAL);
    } catch (Exception ignored) {}
    btLigado = false;
  }

  /**
   * Falha ao montar a gravação de uma câmera. Com a traseira já gravando, a dianteira falhar só
   * deixa a traseira, como no onError dela; nos outros casos é erro.
   */
  private void falha(boolean traseira, String mensagem, Exception e) {
    if (traseira || !estado.gravando) {
      erro(mensagem, e);
      return;
    }
    Log.w(TAG, mensagem, e);
    estado.duasCameras = false;
    estado.mensagem = "Só a traseira: o aparelho não deixou abrir as duas juntas.";
    avisar();
  }

  private void erro(String mensagem, Exception e) {
    if (e != null) Log.e(TAG, mensagem, e); else Log.e(TAG, mensagem);
    // Only the state is reset. Cameras, sessions and recorders stay open until parar runs
    // fecharTudo, or the next iniciar releases them.
    estado.gravando = false;
    estado.iniciadoEm = 0;
    estado.mensagem = mensagem + ".";
    avisar();
  }
}
