import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application MIDlet and top-level state machine. state selects the active screen: 0 main menu, 1
 * game options, 2 match, 3 message, 4 information, 5 settings, 6 tactics panel, 7 flag picker, 8
 * lineup, 9 result opened from options, 10 pause, 11 result after a knockout match, 12 title, 13
 * language. update() moves on from whichever screen has just finished.
 */
public class APPFootball extends MIDlet
{
    byte state;

    /**
     * Subestados de las pantallas.
     */
    byte subState;

    /** Recursos del juego.*/
    Resources resources;

    /** Clase que controla las escenas del juego.*/
    GameCanvas screens;

    /**
     * Guarda los equipos de la eliminatoria.
     */
    private byte[] squad;

    /** Flag que indica si la eliminatoria empezó con ocho equipos.*/
    private boolean eightTeams;

    /** Guarda la pantalla del juego.*/
    Scene savedScreen;

    /** Guarda el estado del juego.*/
    byte savedState;

    /** El juego se habia iniciado*/
    boolean started;
    
    public APPFootball()
    {
        resources = new Resources();
        resources.display = Display.getDisplay(this);
        screens = new GameCanvas(resources, this);
        started = false;
    }


    /**
     * The first call shows the title screen. Later calls follow pauseApp and only unpause the
     * canvas, so the pause menu stays up until the player dismisses it.
     */
    protected void startApp() throws MIDletStateChangeException
    {
       
        if(started == false)
        {
            started = true;
            showSplash();
        }
        else 
        {
            try
            {
                screens.setPaused(false);
            }
            catch(Exception e){}
        }
    }
    
    protected void destroyApp(boolean arg0) throws MIDletStateChangeException
    {
    }
    
    public void pauseApp()
    {
        screens.setPaused(true);
        // Only the match (2) and the result opened from options (9) get the pause menu here;
        // handleCommand also pauses state 11.
        if(state == 2 || state == 9)
            pauseGame();
    }


    /**
     * Called when the current screen has finished. It picks the next screen from state and, for
     * matches, from subState and the result.
     */
    public void update()
    {
        switch(state)
        {
            case 2:
            case 11:
                int res;

                if(state == 2)
                    res = ((GameScreen)screens.getScreen()).getScoreDifference();
                else
                    res = ((GameScene)screens.getScreen()).getScore();
                
                switch(subState)
                {
                    // Tutorial match. A win sets tutorialWon, which enables options 5 to 8 in
                    // showOptions.
                    case STAGE_TUTORIAL:
                        if(res > 0)
                        {
                            showMessage(2);
                            resources.tutorialWon = true;
                        }
                        else
                        {
                            showMessage(1);
                        }
                        break;
                    

                    // Match against the pair picked in the flag picker. Messages 4 to 9 grade the
                    // goal difference: below -2, -2, -1, 0, 1, and 2 or more.
                    case STAGE_FRIENDLY:
                        if(res < -2)
                        {
                            showMessage(4);
                        }
                        else if(res == -2)
                        {
                            showMessage(5);
                        }
                        else if(res == -1)
                        {
                            showMessage(6);
                        }
                        else if(res == 0)
                        {
                            showMessage(7);
                        }
                        else if(res == 1)
                        {
                            showMessage(8);
                        }
                        else
                        {
                            showMessage(9);
                        }
                        // getOpponent() holds the picker cursor stored in case 7. A win marks that
                        // entry in teamUnlocked, but only for indices 1 to 3.
                        byte choiceIndex = resources.getOpponent();
                        if(res > 0 && choiceIndex < 4 && choiceIndex > 0)
                            resources.teamUnlocked[choiceIndex] = true;                        
                        break;

                    // Knockout match. res 0 goes to the result scene (state 11), and that scene's
                    // score comes back through this same case.
                    case STAGE_CUP:
                        if(res == 0)
                        {
                            GameScreen gameScreen = ((GameScreen)screens.getScreen());
                            int wins = gameScreen.getWins();
                            int losses = gameScreen.getLosses();
                            showShootOut(wins, losses);
                        }
                        else if(res > 0)
                        {
                            // The squad length tells the round. Length 2 is the final, whose win
                            // sets teamUnlocked[0]. Lengths 4 and 8 lead to messages 16 and 17,
                            // which halve the squad.
                            if(squad.length == 2)
                            {
                                showMessage(15);
                                resources.teamUnlocked[0] = true;
                            }
                            else if(squad.length == 4)
                                showMessage(16);
                            else
                                showMessage(17);
                            
                        }
                        else
                        {
                            // Loss messages 20, 19 and 18 stand for two, four and eight teams;
                            // each leads back to options.
                            if(squad.length == 2)
                                showMessage(20);
                            else if(squad.length == 4)
                                showMessage(19);
                            else
                                showMessage(18);
                        }
                        break;
                }
                break;

            // The information panel or settings menu has finished.
            case 4:
            case 5:
                showMainMenu();
                break;

            // A message was dismissed, and its index decides what follows.
            case 3:
                switch( ((NewsScreen)screens.getScreen()).getIndex())
                {
                    case 0:
                        subState = STAGE_TUTORIAL;
                        showMatch(true);
                        break;

                    // End of a run: the knockout is discarded and play returns to the options
                    // menu.
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                        squad = null;
                        subState = 0;
                        showOptions();
                        break;

                    // Message 3 only follows the flag picker.
                    case 3:
                        subState = STAGE_FRIENDLY;
                        showMatch(false);
                        break;

                    // Messages 10 to 14 each announce a knockout match.
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        subState = STAGE_CUP;
                        showMatch(false);
                        break;

                    // Four-team round won: halve to the final pair. Message 11 or 14 depends on
                    // how the knockout began.
                    case 16:
                        halveSquad();
                        if(!eightTeams)
                            showMessage(11);
                        else
                            showMessage(14);
                        break;

                    // Eight-team round won: halve to four and show the new pairings.
                    case 17:
                        halveSquad();
                        showLineup();
                        break;
                }
                break;
                
            case 7:
                FlagPicker flags = (FlagPicker) screens.getScreen();
                                
                // Stores the picked pair as the teams, so message 3 and the match after it use it.
                resources.setTeams(flags.getLockedIndex(), flags.getCursorIndex());
                showMessage(3);
                break;

            // Lineup shown: 10 starts a four-team knockout, 12 the first round of eight, and 13
            // its second round.
            case 8:
                if(eightTeams == false)
                {
                    showMessage(10);
                }
                else
                {
                    if(squad.length == 4)
                    {
                        showMessage(13);
                    }
                    else
                    {
                        showMessage(12);
                    }
                }
                break;

            case 9:
                showOptions();
                break;

            case 12:
                // The language menu comes first until a language has been set.
                if(resources.languageSet==false)
                    showLanguages();
                else
                    showMainMenu();
                break;
                
            // The tactics panel closes back to settings.
            case 6:
                showSettings();
                break;
                
        }
    }

    /**
     * Routes a command to the handler of the current state. During a match or a result, any
     * command opens the pause menu.
     */
    public void handleCommand(int command)
    {
        switch(state)
        {
            case 2:
            case 9:
            case 11:
                pauseGame();
                break;

            case 0:
                handleMainMenu(command);
                break;

            case 1:
                handleMenuCommand(command);
                break;

            case 10:
                handlePause(command);
                break;

            case 5:
                handleSettings(command);
                break;
            case 13:
                handleLanguage(command);
                break;

               
        }
    }

    //***************************************
    // Funciones para gestionar los cambios de estado
    //***************************************

    /**
     * Muestra el partido.
     */
    private void showMatch(boolean tutorial)
    {
        state = 2;
        GameScreen screen = new GameScreen(resources, screens, tutorial);
        screens.setScreen(screen);
    }

    /** Retorna el menu y si no existia lo crea.*/
    private ListMenu getMenu()
    {
        ListMenu menu;
        if(screens.getScreen() instanceof ListMenu)
        {
            menu = (ListMenu) screens.getScreen();
            menu.reset();
        }
        else
        {
            menu = new ListMenu(resources, screens);
        }
        return menu;
    }

    private void showMainMenu()
    {
        state = 0;
        ListMenu menu = getMenu();
        menu.addItem(0); //comenzar un nuevo juego
        menu.addItem(1); //configuración
        menu.addItem(2); //información
        menu.addItem(3); //Salir
        screens.setScreen(menu);
    }

    /**
     * Procesa un comando de la pantalla principal
     * @param command
     */
    private void handleMainMenu(int command)
    {
        switch(command)
        {
            case 0: //jugar
                 showOptions();
                 break;

			case 1: //Opciones
                showSettings();
				break;

            case 3: // Salir
                try
                {
                    resources.savePrefs();
                    // Preferences are written before the MIDlet ends. Any exception skips the
                    // remaining calls, and the app stays open.
                    destroyApp(true);
                    notifyDestroyed();
                }
                catch(Exception e){}
                break;
            case 2: //Pantalla de información
                showInformation();
                
                break;
        }
    }

    /**
     * Muestra la pantalla con las opciones del juego.
     */
    private void showOptions()
    {
        state = 1;
        ListMenu menu = getMenu();
        menu.addItem(4);
        
        // Options 5 to 8 stay disabled until the tutorial match is won.
        menu.addEntry(5, resources.tutorialWon);
        menu.addEntry(6, resources.tutorialWon);
        menu.addEntry(7, resources.tutorialWon);
        menu.addEntry(8, resources.tutorialWon);
        menu.addItem(9);
        screens.setScreen(menu);        
    }

    /** Procesa el comando seleccionado en el menu de opciones.*/
    private void handleMenuCommand(int command)
    {
        switch(command)
        {
            case 8:
                resources.setTeams(1, 0); //selección por defecto
                // -1 marks a result screen opened from this menu, which gives state 9.
                showShootOut(-1,-1);
                break;
            
            case 9: //salir
                showMainMenu();
                break;

            case 4: //primer encuentro
                resources.setTeams(1, 0); //selección por defecto
                showMessage(0);
                break;

            case 5:
                showFlagPicker();
                break;
                
            case 6:
                // Option 6 builds a four-team knockout; option 7 builds one with eight teams.
                generateSquad(false);
                showLineup();
                break;

            case 7:
                generateSquad(true);
                showLineup();
                break;               
        }
    }

    /**
     * Muestra un mensaje al usuario.
     * @param type El mensaje a mostrar.
     */
    private void showMessage(int type)
    {
        state = 3;
        // NewsScreen gets the current pair of teams, so setTeams has to run before this call.
        NewsScreen message = new NewsScreen(resources, screens, (byte)type, resources.getTeam(), resources.getOpponent());
        screens.setScreen(message);
    }

    /** Muestra el la información del juego.*/
    private void showInformation()
    {
        state = 4;
        MessagePanel panel = new MessagePanel(resources, screens, 3, 0);
        screens.setScreen(panel);
    }

    /** Muestra las opciones de configuración.*/
    private void showSettings()
    {
        state = 5;
        ListMenu menu = getMenu();
        menu.addItem(19);
        
		// Each toggle shows the item for the current value; handleSettings swaps it with
		// replaceItem.
		if(resources.soundOn==false)menu.addItem(10);
		else menu.addItem(11);
		
		if(resources.musicOn==false)menu.addItem(12);
        else menu.addItem(13);
		
		// Level 2 shows item 15 and level 4 shows item 16; any other value shows item 17.
		if(resources.level==2)menu.addItem(15);
		else if(resources.level==4)menu.addItem(16);
		else menu.addItem(17);
		
		menu.addItem(14);
		menu.addItem(9);
		
        screens.setScreen(menu);        
    }

    /** Maneja algunos comandos del panel de configuración.*/
    private void handleSettings(int command)
    {
        ListMenu menu = (ListMenu) screens.getScreen();
        switch(command)
        {
            case 9:
                showMainMenu();
                break;
                
            case 10: //pone el sonido
                // soundOn and sound.soundActivated are set together because SoundPlayer copies soundOn
                // only in its constructor.
                resources.soundOn = true;
                resources.sound.soundActivated = true;
                menu.replaceItem(10, 11);
                break;

            case 11:
                resources.soundOn = false;
                resources.sound.soundActivated = false;
                menu.replaceItem(11, 10);
                break;
				
			case 12: //pone la música
                resources.musicOn = true;
                menu.replaceItem(12, 13);
                break;

            case 13:
                resources.musicOn = false;
                menu.replaceItem(13, 12);
                break;
				
			case 14:
				showTactics();
				break;
            
			// The level cycles 2, 4, 6 and back to 2, and the item changes with it.
			case 15:
				resources.level=4; //medio
				menu.replaceItem(15, 16);
				break;
            
			case 16:
				resources.level=6; //dificil
				menu.replaceItem(16, 17);
				break;
            
			case 17:
				resources.level=2; //facil
				menu.replaceItem(17, 15);
				break;
                
			case 19:
				showLanguages();
				break;

        }
    }

    /** Muestra la elección del idioma.*/
    private void showLanguages()
    {
        state = 13;
        ListMenu menu = getMenu();
        // The listed order 20, 22, 21, 23, 24 maps to languages 0 to 4 in handleLanguage.
        menu.addItem(20);
        menu.addItem(22);
        menu.addItem(21);
        menu.addItem(23);
        menu.addItem(24);
        screens.setScreen(menu);
    }

    /** Maneja el comando de elección del idioma*/
    private void handleLanguage(int command)
    {
        ListMenu menu = (ListMenu) screens.getScreen();
        switch(command)
        {
            case 20:
                resources.setLanguage(0);
                break;
                
            case 21:
                resources.setLanguage(2);
                break;
                
            case 22:
                resources.setLanguage(1);
                break;
                
            case 23:
                resources.setLanguage(3);
                break;
                
            case 24:
                resources.setLanguage(4);
                break;
        }
        // releaseEntries runs before showMainMenu, which takes this same menu through getMenu and
        // refills it.
        menu.releaseEntries();
        showMainMenu();
    }

    private void showTactics()
    {
        state = 6;
        MessagePanel panel = new MessagePanel(resources, screens, 3, 1);
        screens.setScreen(panel);
    }

    /**
     * Muestra el panel de equipos del jugador.
     */
    private void showFlagPicker()
    {
        state = 7;
        FlagPicker picker = new FlagPicker(resources, screens);
        screens.setScreen(picker);
    }

    /**
     * Genera una eliminatoria aleatoria con el equipo del jugador.
     */
    private void generateSquad(boolean full)
    {
        // Fills squad with team 1 followed by other teams from 0 to 7 in random order: 4 entries,
        // or 8 for the full knockout.
        if(full)
        {
            //ocho equipos
            squad = new byte[2 * 4];
            eightTeams = true;
        }
        else
        {
            squad = new byte[2 * 2];
            eightTeams = false;
        }
        
        Random rand = new Random();
        int res[] = new int[8];
		//Pesos aleatorios para cada equipo
        for(int i = 0; i < 8; i++)
            res[i] = rand.nextInt() & 0xFFFF; //quitamos los 16 bits superiores
        res[1] = -1; //el equipo 1 ya ocupa la primera posición

        squad[0] = 1;
        // Each round takes the highest remaining weight. Example: with weights 0:900, 2:40,
        // 3:7000, 4:12, 5:5, 6:3, 7:1, four slots give {1, 3, 0, 2}.
        for(int i = 1; i < squad.length; i++)
        {
            int max = -1;
            int maxVal = -1;
            for(int x = 0; x < 8; x++)
            {
                if(res[x] > maxVal)
                {
                    max = x;
                    maxVal = res[x];
                }
            }
            squad[i] = (byte)max;
            res[max] = -1;
        }

        // Opening pairing: squad[0] against squad[1].
        resources.setTeams(squad[0], squad[1]);
    }

    /**
     * Reduce la eliminatoria a la mitad eligiendo al azar el ganador de cada
     * pareja; el primer equipo siempre pasa.
     */
    private void halveSquad()
    {
        // Needs at least four entries, because squad[1] is read below. The winner of pair i is
        // squad[2i] or squad[2i+1], chosen by the low bit of a random int. Example:
        // {1,5,3,0,7,2,6,4} may become {1,0,2,6}; squad[1], the team just beaten, is dropped.
        byte[] current = new byte[squad.length >> 1];
        current[0] = squad[0];
        Random rand = new Random();
        for(int i = 1; i < current.length; i++)
        {
            int r = rand.nextInt();
            if((r & 1) != 0)
                current[i] = squad[i << 1];
            else
                current[i] = squad[(i << 1) + 1];
        }
        squad = current;
        resources.setTeams(squad[0], squad[1]); //escoger nueva fila
    }

    /**
     * Muestra el panel con los emparejamientos de la eliminatoria.
     */
    private void showLineup()
    {
        state = 8;
        LineupPanel panel = new LineupPanel(resources, screens, squad);
        screens.setScreen(panel);
    }

    /**
     * Muestra el resultado del partido.
     */
    private void showShootOut(int wins, int losses)
    {
        // wins of -1 comes only from the options menu (state 9). Real scores give state 11, which
        // update reads for the knockout.
        if(wins == -1)
            state = 9;
        else
            state = 11;
        GameScene scene = new GameScene(resources, screens, wins, losses);
        screens.setScreen(scene);
    }

    private void pauseGame()
    {
        // The screen and state are saved so handlePause can resume exactly where play stopped.
        savedScreen = screens.getScreen();
        savedState = state;
        state = 10;
        ListMenu menu = getMenu();
        menu.addItem(18); //continuar el juego
        menu.addItem(3); //Salir
        screens.setScreen(menu);
    }

    /**
     * Muestra la pantalla de presentación.
     */
    private void showSplash()
    {
        state = 12;
        screens.setScreen(new TitleScreen(resources, screens));
    }

    /** Maneja las opciones del estado de pausa.*/
    private void handlePause(int command)
    {
        switch(command)
        {
            case 3: //salir
                // Quitting drops the saved screen and goes to options.
                savedScreen = null;
                showOptions();
                break;

            case 18: //continuar el juego
                // Resuming restores both the saved screen and its state.
                screens.switchScreen(savedScreen, false);
                savedScreen = null;
                state = savedState;
                break;
        }
    }
    /** estados*/
    static final byte STAGE_TUTORIAL=1;//estado inical
    static final byte STAGE_FRIENDLY=2;//estado final
    static final byte STAGE_CUP=3;//partidos de la eliminatoria

}
