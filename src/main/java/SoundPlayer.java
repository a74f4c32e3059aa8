import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the MIDI clips. At most one is allocated at a time, tracked by actualSound, where -1 means
 * none.
 */
public class SoundPlayer implements PlayerListener
{
    /** Array contiene las referencias a los midi */
    private Player sound[];
    /** Sonido actual */
    private byte actualSound;
    /** Flag para desactivar el sonido */
    public boolean soundActivated;
    
    /**
     * Constructor
     */
    public SoundPlayer(Resources resources)
    {
        // Copied only once; later changes must set soundActivated directly.
        soundActivated = resources.soundOn;
        // Indices 0 to 4 are the values play() accepts.
        sound = new Player[5];
//Cargando el midi en el array
        sound[0] = loadMidi("/kick.mid");//sonido patada
        sound[1] = loadMidi("/whs1.mid");//sonido silbato
        sound[2] = loadMidi("/whs3.mid");//sonido silbato
        sound[3] = loadMidi("/goal.mid");//sonido gol
        sound[4] = loadMidi("/thm.mid");//música
        actualSound = -1;
    }
/**
  *Metodo para cargar el sonido
*/  
      private Player loadMidi(String filename)
    {
        // Returns null when the resource fails to load; play and stop skip null entries.
        Player player = null;
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");         
            player.realize();
            player.addPlayerListener(this);
        }
        catch(Exception ex)
        {
            player = null;
        }
        return player;
    }
/**
  *metodo para reproducir un sonido 
*/      
    public void play(byte type)
    {
        if(!soundActivated)
            return;
        try
        {
            // Switching sounds frees the previous one first; playing the same index again just
            // restarts it.
            if(actualSound!=type)
            {
                if(actualSound != -1 && sound[actualSound] != null)
                {
                    sound[actualSound].deallocate();
                }
            }
            if(sound[type]!=null){
                sound[type].start();
                actualSound=type;
            }    
        }
        catch(Exception ex)
        {
        }
    }
// se para cuando acaba el sonido
   public void playerUpdate(Player player, String event, Object eventData) {
        if(event==PlayerListener.END_OF_MEDIA)
        {
            // When a clip ends, its resources are freed, and if it was the current one no sound is
            // current.
            player.deallocate();
            if(actualSound != -1 && sound[actualSound] == player)
                actualSound=-1;
            
        }
    }

   public void stop()
   {
       if(actualSound!=-1){
           try
           {
                // Sound 0 is not deallocated here, but actualSound is still cleared.
                if(actualSound != 0)
                {
                    if(sound[actualSound] != null)
                        sound[actualSound].deallocate();
                }
           }
           catch(Exception ex)
           {
           }
       }
       actualSound=-1;
   }
}
