/**
 * Holds one table of display strings per supported language, plus the integer keys that index
 * every table. getString picks the table from the current value of GameView.language.
 */
public class LocalizedStrings
{

  /**
   * Counter that hands out the key numbers. Each key declaration below reads its current value and
   * then increments it, and static initializers run in textual order, so the keys come out as 0,
   * 1, 2 and so on, in the order they are written. After the last key it equals the number of keys
   * declared before it. It is a short, so after 32767 keys the value would wrap negative.
   */
  private static short nextIndex = 0;

  /**
   * The order of the five LANG_ keys must match the language values tested in getString: 0 English,
   * 1 French, 2 German, 3 Spanish, 4 Italian. These keys come from a non-constant expression, so
   * they are not compile-time constants and cannot be used as switch case labels.
   */
  public static final short LANG_ENGLISH = nextIndex++;
  public static final short LANG_FRANCAIS = nextIndex++;
  public static final short LANG_DEUTSCH = nextIndex++;
  public static final short LANG_ESPANOL = nextIndex++;
  public static final short LANG_ITALIANO = nextIndex++;
  /**
   * First key after the five language keys, so it receives 5. The keys that follow continue from
   * there, with OK at 6, NEXT at 7 and PAUSE at 8, down to WELL_DONE at 49. Moving a declaration
   * changes its number and the number of every key after it. The tables follow along because each
   * builder stores its entries by key name rather than by number.
   */
  public static final short SPACE = nextIndex++;
  public static final short OK = nextIndex++;
  public static final short NEXT = nextIndex++;
  public static final short PAUSE = nextIndex++;
  public static final short BACK = nextIndex++;
  public static final short QUIT = nextIndex++;
  public static final short CLEAR = nextIndex++;
  public static final short CONTINUE = nextIndex++;
  public static final short NEW_GAME = nextIndex++;
  public static final short INSTRUCTIONS = nextIndex++;
  public static final short SETTINGS = nextIndex++;
  public static final short HIGH_SCORES = nextIndex++;
  public static final short CREDITS = nextIndex++;
  public static final short VIEW = nextIndex++;
  public static final short CLEAR_ALL = nextIndex++;
  public static final short CONFIRM_PROMPT = nextIndex++;
  public static final short NO = nextIndex++;
  public static final short YES = nextIndex++;
  public static final short SOUND = nextIndex++;
  public static final short VIBRATION = nextIndex++;
  public static final short OFF = nextIndex++;
  public static final short ON = nextIndex++;
  public static final short HOW_TO_PLAY = nextIndex++;
  public static final short CONTROLS = nextIndex++;
  public static final short STAGE_STORY_TEXT = nextIndex++;
  public static final short CONTROLS_HELP_TEXT = nextIndex++;
  public static final short HIGH_SCORE_TITLE = nextIndex++;
  public static final short ENTER_NAME_HINT = nextIndex++;
  public static final short CREDITS_TEXT = nextIndex++;
  public static final short GAME_OVER = nextIndex++;
  public static final short GET_READY = nextIndex++;
  public static final short PLEASE_WAIT = nextIndex++;
  public static final short SAVING_DATA = nextIndex++;
  public static final short ARCADE = nextIndex++;
  public static final short STORY = nextIndex++;
  /**
   * STAGE_1 to STAGE_4 are declared back to back and so get 40 to 43, and INTRO_STAGE_1 to
   * INTRO_STAGE_4 get 44 to 47. As a result, STAGE_1 + k and INTRO_STAGE_1 + k, for k from 0 to 3,
   * land on the matching stage's entry, but only while these declarations stay adjacent.
   */
  public static final short STAGE_1 = nextIndex++;
  public static final short STAGE_2 = nextIndex++;
  public static final short STAGE_3 = nextIndex++;
  public static final short STAGE_4 = nextIndex++;
  public static final short INTRO_STAGE_1 = nextIndex++;
  public static final short INTRO_STAGE_2 = nextIndex++;
  public static final short INTRO_STAGE_3 = nextIndex++;
  public static final short INTRO_STAGE_4 = nextIndex++;
  public static final short ENDING_TEXT = nextIndex++;
  /**
   * Last key, numbered 49. A new key has to be declared above STRING_COUNT. A key declared after
   * it would get a number at or beyond the table length, so assigning it in a builder would throw
   * ArrayIndexOutOfBoundsException, and getString would return null for it.
   */
  public static final short WELL_DONE = nextIndex++;
  
  /**
   * Captured after the final increment, so it is 50, one more than the highest key. Each builder
   * sizes its array with it, which makes every key from 0 to 49 a valid index.
   */
  private static final short STRING_COUNT = nextIndex;

  /**
   * The five tables are static and start as null, and only the constructor fills them.
   * Constructing another instance replaces all five arrays with fresh ones, and every later
   * getString call sees the new arrays.
   */
  private static String[] ENGLISH_STRINGS;
  private static String[] FRENCH_STRINGS;
  private static String[] GERMAN_STRINGS;
  private static String[] SPANISH_STRINGS;
  private static String[] ITALIAN_STRINGS;
  
  /**
   * Builds every language table up front, not just the active one, so a later change to
   * GameView.language needs no rebuild. Each builder is independent and receives the same ver,
   * which only affects the tail of the credits text. The order of the five calls has no effect on
   * the result.
   */
  LocalizedStrings(String locale, String encoding, String ver)
  {
    ENGLISH_STRINGS = buildEnglishStrings(ver);
    FRENCH_STRINGS = buildFrenchStrings(ver);
    GERMAN_STRINGS = buildGermanStrings(ver);
    SPANISH_STRINGS = buildSpanishStrings(ver);
    ITALIAN_STRINGS = buildItalianStrings(ver);
  }

  /**
   * Allocates a fresh array of STRING_COUNT entries and fills it key by key. Any key that no
   * assignment covers stays null, and getString would hand that null to its caller. The language
   * names are written in their own language and are identical in all five builders, so they read
   * the same whichever table is active.
   */
  private String[] buildEnglishStrings(String ver)
  {
    String[] STR = new String[STRING_COUNT];

    // The language entries are assigned out of key order. This has no effect because each
    // assignment addresses its slot by key, so the order of statements inside a builder does not
    // change the resulting array.
    STR[LANG_ENGLISH] = "English";
    STR[LANG_DEUTSCH] = "Deutsch";
    STR[LANG_ITALIANO] = "Italiano";
    STR[LANG_ESPANOL] = "Español";
    STR[LANG_FRANCAIS] = "Français";
    // SPACE holds a single space character in all five tables, giving a key whose value is blank
    // but still has width.
    STR[SPACE] = " ";
    STR[OK] = "OK";
    STR[NEXT] = "Next";
    STR[PAUSE] = "Pause";
    STR[BACK] = "Back";
    STR[QUIT] = "Quit";
    STR[CLEAR] = "Clear";
    STR[CONTINUE] = "Continue";
    STR[NEW_GAME] = "New Game";
    STR[INSTRUCTIONS] = "Instructions";
    STR[SETTINGS] = "Settings";
    STR[HIGH_SCORES] = "High Scores";
    STR[CREDITS] = "Credits";
    STR[VIEW] = "View";
    // CLEAR_ALL has the same text as CLEAR in this table and in the other four, but they are
    // separate keys, so either label can be reworded without touching the other.
    STR[CLEAR_ALL] = "Clear";
    STR[CONFIRM_PROMPT] = "Are you sure?";
    STR[NO] = "No";
    STR[YES] = "Yes";
    STR[SOUND] = "Sound";
    STR[VIBRATION] = "Vibration";
    STR[OFF] = "Off";
    STR[ON] = "On";
    STR[HOW_TO_PLAY] = "How To Play";
    STR[CONTROLS] = "Controls";
    
    // Literal pieces joined with + are folded into one string at compile time, so splitting the
    // text across source lines costs nothing at run time. The leading empty string only lets every
    // piece start on its own line. Each stage block is a heading ended by \n and a paragraph ended
    // by \n\n, except the last paragraph, which has no trailing break.
    STR[STAGE_STORY_TEXT] = "" + 
       "Stage 1\n" + 
       "Flatten the city by dropping bombs from your UFO. Make sure you don't crash!\n\n" +
       "Stage 2\n" + 
       "Catch the bombs that the FBI Agents are dropping. Look out for the power-ups!\n\n" + 
       "Stage 3\n" +
       "Avoiding the cars, cross the road to the other side to retrieve the pieces of your UFO and then take them back again. Watch out for the traffic!\n\n" + 
       "Stage 4\n" + 
       "Use the seesaw to grab the sweets in the sky. Make sure you don't hit the ground!";
    // Uses the same layout as the stage text: one block per stage, each a heading followed by one
    // control per line and closed by a blank line. A general note and the pause line come last,
    // with no trailing newline. The "" + in the middle adds nothing to the text.
    STR[CONTROLS_HELP_TEXT] = "" + 
       "Stage 1\n" +
       "5 = Drop bomb\n\n" + 
       "Stage 2\n" +
       "4 = Left\n" +
       "5 = Smart bomb / Drop bomb (when using UFO)\n" +
       "6 = Right\n\n" + 
       "Stage 3\n" +
       "2 = Up\n" +
       "8 = Down\n" +
       "4 = Left\n" +
       "6 = Right\n\n" + 
       "Stage 4\n" + 
       "4 = Left\n" +
       "5 = Flip seesaw\n" +
       "6 = Right\n\n" + 
       "" +
       "(The D-Pad can also be used if available)\n\n" +
       "Left softkey = Pause"; 

    STR[HIGH_SCORE_TITLE] = "HIGH SCORE";
    // Two lines joined by a single \n, producing a two-line hint.
    STR[ENTER_NAME_HINT] = "Enter your name\n" +
       "Use cursor keys";
       
    // The ternary at the end is wrapped in parentheses so the null test applies to ver alone.
    // Without them, + binds tighter than ==, so the whole concatenated text would be compared with
    // null, and the entry would become just one branch of the ternary. With ver null nothing is
    // appended; otherwise two newlines, a "v", ver and the fixed suffix follow. For example, ver
    // "abc" makes the text end with "\n\nvabc" followed by that suffix. Because ver is not a
    // constant, this entry is built at run time.
    STR[CREDITS_TEXT] = "" + 
       "DEVELOPED BY NORTHWIND STUDIO\n" + 
       "PUBLISHED BY BRIGHTPATH GAMES\n" + 
       "BASED ON THE BRILLIANT ORIGINAL GAME BY REDCLIFF WORKS\n" + 
       "AND PUBLISHED BY MAPLEGATE MEDIA\n\n" + 
       "© REDCLIFF WORKS 2004\n\n" + 
       "Northwind Studio:\n\n" +
       "Executive Producer\n" +
       "Jordan Hale\n\n" +
       "Producer\n" +
       "Morgan Price\n\n" +
       "Design and Audio\n" +
       "Casey Moore\n\n" +
       "Art\n" +
       "Riley Quinn\n" +
       "Avery Lane\n" +
       "Drew Ellis\n\n" +
       "Programming\n" +
       "Jamie Cole\n" +
       "Robin Shaw\n\n" +
       "Maplegate Media:\n" +
       "www.maplegate.example\n\n" +
       "Producer\n" +
       "Parker West\n\n" +
       "Development Manager\n" +
       "Reese Holt\n\n" +
       "Production Director\n" +
       "Sage Turner\n\n" +
       "Product Manager\n" +
       "Blake Harper\n\n" +
       "Special thanks to Redcliff Works:\n" +
       "www.redcliff.example" +
       (ver == null ? "" : ("\n\nv" + ver + " r0.58")) // version number
       ;
    STR[GAME_OVER] = "GAME OVER";
    STR[GET_READY] = "Get Ready";
    STR[PLEASE_WAIT] = "Please wait";
    STR[SAVING_DATA] = "Saving data...";

    STR[ARCADE] = "Arcade";
    STR[STORY] = "Story";
    // These stage titles repeat the headings used inside STAGE_STORY_TEXT and CONTROLS_HELP_TEXT
    // in the same table. Rewording one should be carried over to the others so the screens stay
    // consistent; this holds in all five builders.
    STR[STAGE_1] = "Stage 1";
    STR[STAGE_2] = "Stage 2";
    STR[STAGE_3] = "Stage 3";
    STR[STAGE_4] = "Stage 4";
    
    // Each intro text is a series of paragraphs separated by \n\n, with no trailing break. The key
    // digits named in these texts match those listed in CONTROLS_HELP_TEXT, so a change to the
    // controls needs both texts updated.
    STR[INTRO_STAGE_1] = "Alien Hominid's UFO is about to crash into the Earth!\n\nPress 5 to drop bombs and blow up the city before the UFO hits them!";
    STR[INTRO_STAGE_2] = "FBI Agents are trying to kill Alien Hominid!\n\nCatch their bombs by pressing 4 to move left and 6 to move right.\n\nMake sure none hit the ground! Look out for power-ups.";
    STR[INTRO_STAGE_3] = "Pieces of Alien Hominid's UFO are across the busy road!\n\nRetrieve the pieces and bring them back across the street.\n\nUse 2 to move up, 8 to move down, 4 to move left and 6 to move right.\n\nWatch out for the traffic!";
    STR[INTRO_STAGE_4] = "Reward the Fat Kid by helping him to grab the sweets.\n\nPress 4 and 6 to move the seesaw left and right, and 5 to flip it.\n\nMake sure you don't hit the ground!";
    STR[ENDING_TEXT] = "Well done! You've helped Alien Hominid escape back to his home planet!\n\nNow try to get High Scores on each of the levels!";
    
    STR[WELL_DONE] = "Well Done!";
    

    // Hands the filled array back to the constructor, which stores it in the matching static
    // field. Nothing here keeps a reference, so each call yields an independent table.
    return STR;

  }

  /**
   * Fills the same fifty keys as the English builder, in the same statement order. Comparing two
   * builders statement by statement is therefore the quickest way to spot a key that one of them
   * leaves unassigned.
   */
  private String[] buildFrenchStrings(String ver)
  {
    String[] STR = new String[STRING_COUNT];

    STR[LANG_ENGLISH] = "English";
    STR[LANG_DEUTSCH] = "Deutsch";
    STR[LANG_ITALIANO] = "Italiano";
    STR[LANG_ESPANOL] = "Español";
    STR[LANG_FRANCAIS] = "Français";
    STR[SPACE] = " ";
    STR[OK] = "OK";
    STR[NEXT] = "Suivant";
    STR[PAUSE] = "Pause";
    STR[BACK] = "Retour";
    STR[QUIT] = "Quitter";
    STR[CLEAR] = "Terminer";
    STR[CONTINUE] = "Continuer";
    STR[NEW_GAME] = "Nlle partie";
    STR[INSTRUCTIONS] = "Instructions";
    STR[SETTINGS] = "Réglages";
    STR[HIGH_SCORES] = "Records";
    STR[CREDITS] = "Crédits";
    STR[VIEW] = "Voir";
    STR[CLEAR_ALL] = "Terminer";
    STR[CONFIRM_PROMPT] = "Confirmer ?";
    STR[NO] = "Non";
    STR[YES] = "Oui";
    STR[SOUND] = "Son";
    STR[VIBRATION] = "Vibration";
    // OFF and ON reuse the words for NO and YES in this table, and the Spanish and Italian tables
    // do the same. The English and German tables use distinct words for these four keys.
    STR[OFF] = "Non";
    STR[ON] = "Oui";
    STR[HOW_TO_PLAY] = "Comment jouer";
    STR[CONTROLS] = "Commandes";
    
    STR[STAGE_STORY_TEXT] = "" + 
       "Niveau 1\n" + 
       "Écrase la ville en la bombardant de ton OVNI. Attention au crash !\n\n" +
       "Niveau 2\n" + 
       "Attrape les bombes lâchées par le FBI. Attention aux power-ups !\n\n" + 
       "Niveau 3\n" +
       "Évite les voitures, traverse la route pour récupérer les pièces de ton OVNI et ramène-les. Attention à la circulation !\n\n" + 
       "Niveau 4\n" + 
       "Utilise la bascule pour attraper les bonbons en l'air. Ne tombe pas par terre !";
    STR[CONTROLS_HELP_TEXT] = "" + 
       "Niveau 1\n" +
       "5 = Lâcher bombe\n\n" + 
       "Niveau 2\n" +
       "4 = Gauche\n" +
       "5 = Bombe Smart / Lâcher bombe (avec l'OVNI)\n" +
       "6 = Droite\n\n" + 
       "Niveau 3\n" +
       "2 = Haut\n" +
       "8 = Bas\n" +
       "4 = Gauche\n" +
       "6 = Droite\n\n" + 
       "Niveau 4\n" + 
       "4 = Gauche\n" +
       "5 = Pivoter bascule\n" +
       "6 = Droite\n\n" + 
       "" +
       "(Les Tches dir. peuvent servir)\n\n" +
       "Tche sél. Gauche = Pause"; 

    STR[HIGH_SCORE_TITLE] = "RECORD";
    STR[ENTER_NAME_HINT] = "Tape le nom\n" +
       "Utilise Tches fléchées";
       
    // Identical to the credits text in the English builder, including the parenthesized null check
    // on ver, so every language shows these credits in English. Any edit to this block has to be
    // repeated in all five builders.
    STR[CREDITS_TEXT] = "" + 
       "DEVELOPED BY NORTHWIND STUDIO\n" + 
       "PUBLISHED BY BRIGHTPATH GAMES\n" + 
       "BASED ON THE BRILLIANT ORIGINAL GAME BY REDCLIFF WORKS\n" + 
       "AND PUBLISHED BY MAPLEGATE MEDIA\n\n" + 
       "© REDCLIFF WORKS 2004\n\n" + 
       "Northwind Studio:\n\n" +
       "Executive Producer\n" +
       "Jordan Hale\n\n" +
       "Producer\n" +
       "Morgan Price\n\n" +
       "Design and Audio\n" +
       "Casey Moore\n\n" +
       "Art\n" +
       "Riley Quinn\n" +
       "Avery Lane\n" +
       "Drew Ellis\n\n" +
       "Programming\n" +
       "Jamie Cole\n" +
       "Robin Shaw\n\n" +
       "Maplegate Media:\n" +
       "www.maplegate.example\n\n" +
       "Producer\n" +
       "Parker West\n\n" +
       "Development Manager\n" +
       "Reese Holt\n\n" +
       "Production Director\n" +
       "Sage Turner\n\n" +
       "Product Manager\n" +
       "Blake Harper\n\n" +
       "Special thanks to Redcliff Works:\n" +
       "www.redcliff.example" +
       (ver == null ? "" : ("\n\nv" + ver + " r0.58")) // version number
       ;
    STR[GAME_OVER] = "Partie terminée";
    STR[GET_READY] = "Prêt ?";
    STR[PLEASE_WAIT] = "Patienter...";
    STR[SAVING_DATA] = "Sauvegarde...";

    STR[ARCADE] = "Arcade";
    STR[STORY] = "Histoire";
    STR[STAGE_1] = "Niveau 1";
    STR[STAGE_2] = "Niveau 2";
    STR[STAGE_3] = "Niveau 3";
    STR[STAGE_4] = "Niveau 4";
    
    STR[INTRO_STAGE_1] = "L'OVNI d'Alien Hominid va s'écraser sur la terre !\n\nLâche les bombes avec 5 et explose la ville avant que l'OVNI ne les touche !";
    STR[INTRO_STAGE_2] = "Le FBI tente de supprimer Alien Hominid !\n\nAttrape leurs bombes en allant à gauche avec 4 et à droite avec 6.\n\nAucune ne doit atteindre le sol. Trouve les power-ups.";
    STR[INTRO_STAGE_3] = "Des pièces de l'OVNI d'Alien Hominid sont de l'autre côté de la route !\n\nRécupère les pièces et ramène-les de ce côté.\n\nAppuie sur 2 pour monter, 8 pour descendre, 4 pour la gauche et 6 pour la droite.\n\nAttention à la circulation !";
    STR[INTRO_STAGE_4] = "Récompense le Ptit gros en l'aidant à attraper les bonbons.\n\nDéplace la bascule de gauche à droite avec 4 et 6, et fais-la pivoter avec 5.\n\nNe tombe pas par terre !";
    STR[ENDING_TEXT] = "Bien joué ! Tu as aidé Alien Hominid à retourner sur sa planète !\n\nEssaie de battre les records de chaque niveau !";
    
    STR[WELL_DONE] = "Bien joué !";
    

    return STR;
  }

  /**
   * Fills the same keys as the other builders. Several long texts are split across more literals
   * so that each source line stays short.
   */
  private String[] buildGermanStrings(String ver)
  {
    String[] STR = new String[STRING_COUNT];

    STR[LANG_ENGLISH] = "English";
    STR[LANG_DEUTSCH] = "Deutsch";
    STR[LANG_ITALIANO] = "Italiano";
    STR[LANG_ESPANOL] = "Español";
    STR[LANG_FRANCAIS] = "Français";
    STR[SPACE] = " ";
    STR[OK] = "OK";
    STR[NEXT] = "Weiter";
    STR[PAUSE] = "Pause";
    STR[BACK] = "Zurück";
    STR[QUIT] = "Beenden";
    STR[CLEAR] = "Löschen";
    STR[CONTINUE] = "Fortsetzen";
    STR[NEW_GAME] = "Neues Spiel";
    STR[INSTRUCTIONS] = "Anleitung";
    STR[SETTINGS] = "Einstellungen";
    STR[HIGH_SCORES] = "Rekorde";
    STR[CREDITS] = "Mitwirkende";
    STR[VIEW] = "Anzeigen";
    STR[CLEAR_ALL] = "Löschen";
    STR[CONFIRM_PROMPT] = "Ganz sicher?";
    STR[NO] = "Nein";
    STR[YES] = "Ja";
    STR[SOUND] = "Musik";
    STR[VIBRATION] = "Vibration";
    STR[OFF] = "Aus";
    STR[ON] = "Ein";
    STR[HOW_TO_PLAY] = "So wird gespielt";
    STR[CONTROLS] = "Steuerung";
    
    // Where a sentence continues in the next literal, the joining space is kept at the end of the
    // earlier piece, as in "legen. " before "Weiche". Since + adds no separator, dropping that
    // space would run the two words together.
    STR[STAGE_STORY_TEXT] = "" + 
       "Stufe 1\n" + 
       "Wirf Bomben von deinem UFO auf die Stadt ab, um sie in Schutt und Asche zu legen. " +
       "Weiche dabei allen Hindernissen aus!\n\n" +
       "Stufe 2\n" + 
       "Fange die von den FBI-Agenten abgeschossenen Bomben auf. Sammle auch " +
       "die Extras ein!\n\n" +
       "Stufe 3\n" +
       "Weiche den Autos aus und überquere die Straße, um die Wrackteile " +
       "deines UFOs einzusammeln und auf die andere Seite zu transportieren. Achte auf den Verkehr!\n\n" +
       "Stufe 4\n" + 
       "Sammle mit Hilfe der Wippe die schwebenden Süßigkeiten ein. " +
       "Du darfst dabei den Boden nicht berühren!";

    // Same per-stage layout as the other help texts. The note about direction keys is split across
    // two literals, with the joining space at the end of the first.
    STR[CONTROLS_HELP_TEXT] = "" + 
       "Stufe 1\n" +
       "5 = Bombe abwerfen\n\n" + 
       "Stufe 2\n" +
       "4 = Links\n" +
       "5 = Smart-Bombe / Bombe abwerfen (vom UFO aus)\n" +
       "6 = Rechts\n\n" + 
       "Stufe 3\n" +
       "2 = Nach oben\n" +
       "8 = Nach unten\n" +
       "4 = Nach links\n" +
       "6 = Nach rechts\n\n" + 
       "Stufe 4\n" + 
       "4 = Links\n" +
       "5 = Wippe umdrehen\n" +
       "6 = Rechts\n\n" + 
       "" +
       "(Falls vorhanden können auch die Richtungstasten " +
       "verwendet werden)\n\n" +
       "Linke Auswahltaste = Pause"; 

    STR[HIGH_SCORE_TITLE] = "REKORD";
    STR[ENTER_NAME_HINT] = "Gib deinen Namen ein\n" +
       "Verwende die Cursortasten";
       
    STR[CREDITS_TEXT] = "" + 
       "DEVELOPED BY NORTHWIND STUDIO\n" + 
       "PUBLISHED BY BRIGHTPATH GAMES\n" + 
       "BASED ON THE BRILLIANT ORIGINAL GAME BY REDCLIFF WORKS\n" + 
       "AND PUBLISHED BY MAPLEGATE MEDIA\n\n" + 
       "© REDCLIFF WORKS 2004\n\n" + 
       "Northwind Studio:\n\n" +
       "Executive Producer\n" +
       "Jordan Hale\n\n" +
       "Producer\n" +
       "Morgan Price\n\n" +
       "Design and Audio\n" +
       "Casey Moore\n\n" +
       "Art\n" +
       "Riley Quinn\n" +
       "Avery Lane\n" +
       "Drew Ellis\n\n" +
       "Programming\n" +
       "Jamie Cole\n" +
       "Robin Shaw\n\n" +
       "Maplegate Media:\n" +
       "www.maplegate.example\n\n" +
       "Producer\n" +
       "Parker West\n\n" +
       "Development Manager\n" +
       "Reese Holt\n\n" +
       "Production Director\n" +
       "Sage Turner\n\n" +
       "Product Manager\n" +
       "Blake Harper\n\n" +
       "Special thanks to Redcliff Works:\n" +
       "www.redcliff.example" +
       (ver == null ? "" : ("\n\nv" + ver + " r0.58")) // version number
       ;
    STR[GAME_OVER] = "Spielende";
    STR[GET_READY] = "Gleich geht's los";
    STR[PLEASE_WAIT] = "Bitte warten...";
    STR[SAVING_DATA] = "Daten werden gespeichert...";

    STR[ARCADE] = "Arcade-Modus";
    STR[STORY] = "Story-Modus";
    STR[STAGE_1] = "Stufe 1";
    STR[STAGE_2] = "Stufe 2";
    STR[STAGE_3] = "Stufe 3";
    STR[STAGE_4] = "Stufe 4";
    
    STR[INTRO_STAGE_1] = "Alien Hominids UFO ist kurz davor, auf der Erde bruchzulanden!\n\nDrücke 5, um Bomben abzuwerfen und die Stadt zu vernichten, bevor das UFO mit einem Gebäude kollidiert!";
    STR[INTRO_STAGE_2] = "FBI-Agenten wollen Alien Hominid zur Strecke bringen!\n\nFange ihre Bomben ab, indem du dich mit 4 und 6 nach links bzw. rechts bewegst.\n\nSie dürfen nicht auf den Boden auftreffen! Sammle auch die Extras ein.";
    STR[INTRO_STAGE_3] = "Bruchstücke von Alien Hominids UFO befinden sich jenseits der verkehrsreichen Straße!\n\nSammle die Teile ein und bringe sie auf die andere Straßenseite.\n\nSo bewegst du dich: 2 nach oben, 8 nach unten, 4 nach links und 6 nach rechts.\n\nAchte auf den Verkehr!";
    STR[INTRO_STAGE_4] = "Revanchiere dich beim Fetten Jungen, indem du für ihn Bonbons einsammelst.\n\nDrücke 4 und 6, um die Wippe nach links bzw. rechts zu bewegen, und drücke 5, um sie umzudrehen.\n\nDu darfst den Boden nicht berühren!";
    STR[ENDING_TEXT] = "Gut gemacht! Du hast Alien Hominid dabei geholfen, zu seinem Heimatplaneten zurückzukehren!\n\nUnd jetzt kannst du probieren, die alten Rekorde zu verbessern!";
    
    STR[WELL_DONE] = "Gut gemacht!";
    

    return STR;
  }

  /**
   * Fills the same keys as the other builders. Here OK gets a full word instead of the "OK" shared
   * by the other four tables.
   */
  private String[] buildSpanishStrings(String ver)
  {
    String[] STR = new String[STRING_COUNT];

    STR[LANG_ENGLISH] = "English";
    STR[LANG_DEUTSCH] = "Deutsch";
    STR[LANG_ITALIANO] = "Italiano";
    STR[LANG_ESPANOL] = "Español";
    STR[LANG_FRANCAIS] = "Français";
    STR[SPACE] = " ";
    STR[OK] = "Aceptar";
    STR[NEXT] = "Siguiente";
    STR[PAUSE] = "Pausa";
    STR[BACK] = "Volver";
    STR[QUIT] = "Salir";
    STR[CLEAR] = "Borrar";
    STR[CONTINUE] = "Continuar";
    STR[NEW_GAME] = "Nueva partida";
    STR[INSTRUCTIONS] = "Instrucciones";
    STR[SETTINGS] = "Configuración";
    STR[HIGH_SCORES] = "Puntuación";
    STR[CREDITS] = "Créditos";
    STR[VIEW] = "Ver";
    STR[CLEAR_ALL] = "Borrar";
    STR[CONFIRM_PROMPT] = "¿Estás seguro?";
    STR[NO] = "No";
    STR[YES] = "Sí";
    STR[SOUND] = "Sonido";
    STR[VIBRATION] = "Vibración";
    STR[OFF] = "No";
    STR[ON] = "Sí";
    STR[HOW_TO_PLAY] = "Cómo jugar";
    STR[CONTROLS] = "Controles";
    
    // The split literals follow the same rule as in the German text: the joining space sits at the
    // end of the earlier piece, so the concatenated sentences read without missing or doubled
    // spaces.
    STR[STAGE_STORY_TEXT] = "" + 
       "Etapa 1\n" + 
       "Arrasa la ciudad lanzando bombas desde tu OVNI. " +
       "¡Cuidado con estrellarte!\n\n" +
       "Etapa 2\n" + 
       "Coge las bombas que están lanzando los agentes del FBI. " +
       "¡Busca potenciadores!\n\n" +
       "Etapa 3\n" +
       "Cruza la calle evitando los coches, para recuperar todas las " +
       "partes de tu OVNI. ¡Cuidado con el tráfico!\n\n" +
       "Etapa 4\n" + 
       "Usa el balancín para coger los dulces del cielo. " +
       "¡Cuidado con caer al suelo!";

    // The per-stage keypad digits match those in the other languages' help texts; only the labels
    // next to them are translated.
    STR[CONTROLS_HELP_TEXT] = "" + 
       "Etapa 1\n" +
       "5 = Lanzar bomba\n\n" + 
       "Etapa 2\n" +
       "4 = Izquierda\n" +
       "5 = Bomba inteligente / Lanzar bomba (usando el OVNI)\n" +
       "6 = Derecha\n\n" + 
       "Etapa 3\n" +
       "2 = Arriba\n" +
       "8 = Abajo\n" +
       "4 = Izquierda\n" +
       "6 = Derecha\n\n" + 
       "Etapa 4\n" + 
       "4 = Izquierda\n" +
       "5 = Girar balancín\n" +
       "6 = Derecha\n\n" + 
       "" +
       "(También se pueden usar las teclas de dirección)\n\n" +
       "Tecla de selección izq. = Pausa"; 

    STR[HIGH_SCORE_TITLE] = "PUNTUACIÓN";
    STR[ENTER_NAME_HINT] = "Introduce tu nombre\n" +
       "Usa las teclas de dirección";
       
    STR[CREDITS_TEXT] = "" + 
       "DEVELOPED BY NORTHWIND STUDIO\n" + 
       "PUBLISHED BY BRIGHTPATH GAMES\n" + 
       "BASED ON THE BRILLIANT ORIGINAL GAME BY REDCLIFF WORKS\n" + 
       "AND PUBLISHED BY MAPLEGATE MEDIA\n\n" + 
       "© REDCLIFF WORKS 2004\n\n" + 
       "Northwind Studio:\n\n" +
       "Executive Producer\n" +
       "Jordan Hale\n\n" +
       "Producer\n" +
       "Morgan Price\n\n" +
       "Design and Audio\n" +
       "Casey Moore\n\n" +
       "Art\n" +
       "Riley Quinn\n" +
       "Avery Lane\n" +
       "Drew Ellis\n\n" +
       "Programming\n" +
       "Jamie Cole\n" +
       "Robin Shaw\n\n" +
       "Maplegate Media:\n" +
       "www.maplegate.example\n\n" +
       "Producer\n" +
       "Parker West\n\n" +
       "Development Manager\n" +
       "Reese Holt\n\n" +
       "Production Director\n" +
       "Sage Turner\n\n" +
       "Product Manager\n" +
       "Blake Harper\n\n" +
       "Special thanks to Redcliff Works:\n" +
       "www.redcliff.example" +
       (ver == null ? "" : ("\n\nv" + ver + " r0.58")) // version number
       ;
    STR[GAME_OVER] = "Fin de partida";
    STR[GET_READY] = "Prepárate";
    STR[PLEASE_WAIT] = "Espera";
    STR[SAVING_DATA] = "Guardando datos...";

    STR[ARCADE] = "Arcade";
    STR[STORY] = "Historia";
    STR[STAGE_1] = "Etapa 1";
    STR[STAGE_2] = "Etapa 2";
    STR[STAGE_3] = "Etapa 3";
    STR[STAGE_4] = "Etapa 4";
    
    STR[INTRO_STAGE_1] = "¡El OVNI de Alien Hominid está a punto de chocar con la Tierra!\n\n¡Pulsa 5 para tirar bombas y arrasar la ciudad antes de que les alcance el OVNI!";
    STR[INTRO_STAGE_2] = "¡Los agentes del FBI están intentando matar a Alien Hominid!\n\nCoge sus bombas pulsando 4 para moverte a la izquierda y 6 a la derecha.\n\n¡Asegúrate de que ninguna llega al suelo! Busca mejoras.";
    STR[INTRO_STAGE_3] = "¡Hay trozos del OVNI de Alien Hominid por la concurrida calle!\n\nRecupera los trozos y llévalos al otro lado de la calle.\n\nPulsa 2 para subir, 8 para bajar, 4 para moverte a la izquierda, y 6 a la derecha.\n\n¡Cuidado con el tráfico!";
    STR[INTRO_STAGE_4] = "Recompensa al Niño Obeso ayudándole a conseguir los dulces.\n\nPulsa 4 y 6 para mover el balancín a izquierda y derecha, y 5 para girarlo.\n\n¡Asegúrate de no caer al suelo!";
    STR[ENDING_TEXT] = "¡Muy bien! ¡Has ayudado a escapar a su planeta a Alien Hominid!\n\n¡Trata de conseguir la mejor puntuación en cada nivel!";
    
    STR[WELL_DONE] = "¡Muy bien!";
    

    return STR;
  }

  /**
   * Fills the same fifty keys as the other builders. Its stage headings, inside the story and help
   * texts, use the same words as its STAGE_1 to STAGE_4 entries.
   */
  private String[] buildItalianStrings(String ver)
  {
    String[] STR = new String[STRING_COUNT];

    STR[LANG_ENGLISH] = "English";
    STR[LANG_DEUTSCH] = "Deutsch";
    STR[LANG_ITALIANO] = "Italiano";
    STR[LANG_ESPANOL] = "Español";
    STR[LANG_FRANCAIS] = "Français";
    STR[SPACE] = " ";
    STR[OK] = "OK";
    STR[NEXT] = "Success";
    STR[PAUSE] = "Pausa";
    STR[BACK] = "Indietro";
    STR[QUIT] = "Esci";
    STR[CLEAR] = "Elimina";
    STR[CONTINUE] = "Continua";
    STR[NEW_GAME] = "Nuova partita";
    STR[INSTRUCTIONS] = "Istruzioni";
    STR[SETTINGS] = "Impostazioni";
    STR[HIGH_SCORES] = "Record";
    STR[CREDITS] = "Riconoscimenti";
    STR[VIEW] = "Vedi";
    STR[CLEAR_ALL] = "Elimina";
    STR[CONFIRM_PROMPT] = "Sicuro?";
    STR[NO] = "No";
    STR[YES] = "Sì";
    STR[SOUND] = "Audio";
    STR[VIBRATION] = "Vibrazione";
    STR[OFF] = "No";
    STR[ON] = "Sì";
    STR[HOW_TO_PLAY] = "Come giocare";
    STR[CONTROLS] = "Comandi";
    
    // Long sentences are again split with the joining space at the end of the earlier literal, so
    // the concatenated sentences come out with single spaces between words.
    STR[STAGE_STORY_TEXT] = "" + 
       "Livello 1\n" + 
       "Radi al suolo la città lanciando bombe dal tuo UFO. " +
       "Attento a non schiantarti!\n\n" +
       "Livello 2\n" + 
       "Prendi tutte le granate lanciate dagli agenti dell'FBI. " +
       "Raccogli i potenziamenti!\n\n" +
       "Livello 3\n" +
       "Evita le macchine e attraversa la strada per raccogliere " +
       "i pezzi del tuo UFO. Poi riportali indietro. Attento al traffico!\n\n" +
       "Livello 4\n" + 
       "Usa l'altalena per acchiappare le caramelle in aria. " +
       "Attento a non cadere!";

    // Same layout as the other help texts: four stage blocks, each closed by a blank line, then
    // the general note and the pause line without a trailing newline.
    STR[CONTROLS_HELP_TEXT] = "" + 
       "Livello 1\n" +
       "5 = lancia bomba\n\n" + 
       "Livello 2\n" +
       "4 = sinistra\n" +
       "5 = smart bomb / lancia bomba (quando usi l'UFO)\n" +
       "6 = destra\n\n" + 
       "Livello 3\n" +
       "2 = su\n" +
       "8 = giù\n" +
       "4 = sinistra\n" +
       "6 = destra\n\n" + 
       "Livello 4\n" + 
       "4 = sinistra\n" +
       "5 = alterna altalena\n" +
       "6 = destra\n\n" + 
       "" +
       "(Se disponibile puoi usare anche il tasto direzionale)\n\n" +
       "Tasto funz. sin. = pausa"; 

    STR[HIGH_SCORE_TITLE] = "RECORD";
    STR[ENTER_NAME_HINT] = "Inserisci nome\n" +
       "Usa i tasti freccia";
       
    STR[CREDITS_TEXT] = "" + 
       "DEVELOPED BY NORTHWIND STUDIO\n" + 
       "PUBLISHED BY BRIGHTPATH GAMES\n" + 
       "BASED ON THE BRILLIANT ORIGINAL GAME BY REDCLIFF WORKS\n" + 
       "AND PUBLISHED BY MAPLEGATE MEDIA\n\n" + 
       "© REDCLIFF WORKS 2004\n\n" + 
       "Northwind Studio:\n\n" +
       "Executive Producer\n" +
       "Jordan Hale\n\n" +
       "Producer\n" +
       "Morgan Price\n\n" +
       "Design and Audio\n" +
       "Casey Moore\n\n" +
       "Art\n" +
       "Riley Quinn\n" +
       "Avery Lane\n" +
       "Drew Ellis\n\n" +
       "Programming\n" +
       "Jamie Cole\n" +
       "Robin Shaw\n\n" +
       "Maplegate Media:\n" +
       "www.maplegate.example\n\n" +
       "Producer\n" +
       "Parker West\n\n" +
       "Development Manager\n" +
       "Reese Holt\n\n" +
       "Production Director\n" +
       "Sage Turner\n\n" +
       "Product Manager\n" +
       "Blake Harper\n\n" +
       "Special thanks to Redcliff Works:\n" +
       "www.redcliff.example" +
       (ver == null ? "" : ("\n\nv" + ver + " r0.58")) // version number
       ;
    STR[GAME_OVER] = "Fine partita";
    STR[GET_READY] = "Pronto?";
    STR[PLEASE_WAIT] = "Attendere";
    STR[SAVING_DATA] = "Salvataggio...";

    STR[ARCADE] = "Arcade";
    STR[STORY] = "Storia";
    STR[STAGE_1] = "Livello 1";
    STR[STAGE_2] = "Livello 2";
    STR[STAGE_3] = "Livello 3";
    STR[STAGE_4] = "Livello 4";
    
    STR[INTRO_STAGE_1] = "L'UFO di Alien Hominid sta per schiantarsi sulla Terra!\n\nPremi 5 per lanciare le bombe e distruggere la città prima che l'UFO cada!";
    STR[INTRO_STAGE_2] = "Gli agenti dell'FBI stanno cercando di uccidere Alien Hominid!\n\nPrendi le loro bombe premendo 4 per andare a sinistra e 6 per andare a destra.\n\nAssicurati che nessuna cada al suolo! E raccogli i potenziamenti.";
    STR[INTRO_STAGE_3] = "I pezzi dell'UFO di Alien Hominid si trovano dall'altra parte di una strada molto trafficata.\n\nRecupera i pezzi e riportali dall'altra parte della strada.\n\nUsa 2 per andare su, 8 per andare giù, 4 per andare a sinistra e 6 per andare a destra.\n\nAttento al traffico!";
    STR[INTRO_STAGE_4] = "Premia il Ragazzo grasso aiutandolo ad acchiappare le caramelle.\n\nPremi 4 e 6 per muovere l'altalena a sinistra e destra e 5 per alternarla.\n\nAttento a non cadere al suolo!";
    STR[ENDING_TEXT] = "Benissimo! Hai aiutato Alien Hominid a tornare a casa sul suo pianeta!\n\nOra prova a fare dei record per ogni livello!";
    
    STR[WELL_DONE] = "Benissimo!";
    

    return STR;
  }

  
  /**
   * Returns the string for key index in the language selected by GameView.language. Returns null
   * when index is out of range, or when a table was never given that key. Throws
   * NullPointerException if no LocalizedStrings has been constructed yet, because the chosen table
   * is still null.
   */
  public static String getString(int index) 
  {
  	// The table is chosen once and held in a local, so the bounds check and the read below use the
  	// same array even if the shared static GameView.language changes between them. The tests
  	// compare against literal numbers rather than the LANG_ keys. The order of the tests does not
  	// matter because the tested values are distinct.
  	String[] table;
    // Language values follow the LANG_ key order: 0 English, 2 German, 3 Spanish, 4 Italian. Every
    // other value, including 1, negatives and anything above 4, falls through to French.
    if(GameView.language == 0)
     table = ENGLISH_STRINGS;
    else if(GameView.language == 3)
     table = SPANISH_STRINGS;
    else if(GameView.language == 4)
     table = ITALIAN_STRINGS;
    else if(GameView.language == 2)
     table = GERMAN_STRINGS;
    else
     table = FRENCH_STRINGS;
    // table.length is STRING_COUNT, which is 50 for every table built here, so keys 0 to 49 pass.
    // For example, index 49 returns the active language's WELL_DONE text, while 50 or -1 fails the
    // test. A short key such as GAME_OVER widens to int without a cast.
    if (index >= 0 && index < table.length)
    {
      // Returns the element stored in the shared table, so repeated calls with the same key and
      // language return the same String object.
      return table[index];
    }
    else
    {
      // An out-of-range key yields null instead of an exception, so code that draws or measures
      // the result has to handle null.
      return null;
    }
  }
}
