import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

/**
 * maneja toda la parte de sonido e imagenes. como usan la clase MediaTracker
 * para cargar todo, se los dejo como estaticos a todos.
 */
public class GMedia {

    private static Hashtable images = new Hashtable();
    private static Hashtable sounds = new Hashtable();
    private static MediaTracker mt;
    public static boolean SOUND_ENABLED = false;
    public static boolean IMAGES = true;

    /**
     * inicializa lectura de imagenes.
     */
    public static void startLoadImages(Component c) {
        // Must run before any addImage(String, String), loadImage or waitForImages, because those
        // use mt.
        mt = new MediaTracker(c);
    }

    /**
     * espera a que todas las imagenes se carguen (wait for All).
     *
     * @return true si alguna imagen tuvo error al cargar.
     */
    public static boolean waitForImages() {
        try {
            // An interrupted wait is swallowed; the status check below still runs.
            mt.waitForAll();
        } catch (Exception ex) {
        }
        return (mt.statusAll(false) & MediaTracker.ERRORED) != 0;
    }

    /**
     * se agega la imagen a la tabla hash.
     *
     * @param id identificador de la imagen.
     * @param path archivo de la imagen.
     */
    public static void addImage(String id, String path) {
        // Starts loading without waiting; call waitForImages before relying on the image.
        Image im = Toolkit.getDefaultToolkit().createImage(path);
        mt.addImage(im, 0);
        images.put(id, im);
    }

    /**
     * agregar imagen a la tabla hash.
     *
     * @param key id de la imagen.
     * @param img imagen.
     */
    public static void addImage(String key, Image img) {
        // A null image is ignored, so an existing entry for key is kept.
        if (img != null) {
            images.put(key, img);
        }
    }

    /**
     * loadImage. lee la imagen y espera a que cargue antes de agregarla.
     *
     * @param key id de la imagen
     * @param path direccion
     * @return si pudo leer la imagen
     */
    public static boolean loadImage(String key, String path) {
        Image im = Toolkit.getDefaultToolkit().createImage(path);
        mt.addImage(im, 0);
        try {
            // Every image is tracked under ID 0, so this also waits for any images added earlier.
            mt.waitForID(0);
        } catch (Exception e) {
        }
        // The check covers all tracked images: an earlier failure also makes this return false and
        // leaves key unset.
        if ((mt.statusAll(false) & MediaTracker.ERRORED) == 0) {
            images.put(key, im);
            return true;
        }
        return false;
    }

    /**
     * obtiene una imagen ya cargada por medio del metodo loadImage o de un
     * addImage.
     *
     * @param key el id de la imagen.
     * @return la imagen, o null si las imagenes estan desactivadas o no existe.
     */
    public static Image getImage(String key) {
        // With IMAGES off, every lookup yields null, including for loaded keys.
        if (!IMAGES) {
            return null;
        }
        return (Image) images.get(key);
    }

    /**
     * addSound. carga el sonido en la tabla hash agregando su llave.
     *
     * @param key cadena identificadora corta
     * @param path el path del archivo a cargar
     * @return true si pudo leer y agregar el sonido
     */
    public static boolean addSound(String key, String path) {
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat format = stream.getFormat();
            DataLine.Info info = new DataLine.Info(Clip.class, format);
            Clip clip = (Clip) AudioSystem.getLine(info);
            // The whole sound is read into memory, so the stream can be closed right after open.
            clip.open(stream);
            stream.close();
            sounds.put(key, clip);
            return clip != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * playSound. reproduce el sonido con el key especificado.
     *
     * @param sound key. para reproducir un sonido es necesario haberlo cargado
     * con el metodo addSound con el mismo key.
     */
    public static void playSound(String sound) {
        // Disabled sound returns before the lookup, so missing keys go unreported.
        if (!SOUND_ENABLED) {
            return;
        }
        Clip clip = (Clip) sounds.get(sound);
        if (clip != null) {
            try {
                // Rewinds so each play starts from the beginning, even after an earlier play ran
                // to the end.
                clip.setFramePosition(0);
                clip.start();
            } catch (Exception ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }

        } else {
            System.out.println("No existe " + sound);
        }
    }

    /**
     * loopsound. reproduce el samples sin parar hasta que se detenga
     *
     * @param sound key a reproducir
     */
    public static void loopSound(String sound) {
        if (!SOUND_ENABLED) {
            return;
        }
        Clip clip = (Clip) sounds.get(sound);
        if (clip != null) {
            // Does not rewind; looping continues from the current frame.
            clip.loop(Clip.LOOP_CONTINUOUSLY);
        }
    }

    /**
     * stopsound. detiene el sonido en reproduccion (puede ser bueno usarlo con
     * loopsound).
     *
     * @param sound key id del samples en reproduccion
     */
    public static void stopSound(String sound) {
        // Not gated by SOUND_ENABLED. Stopping keeps the position, but playSound rewinds anyway.
        Clip clip = (Clip) sounds.get(sound);
        if (clip != null) {
            clip.stop();
        }
    }
}
