/*
 * Gates a trial build. It reads the trial settings from strings 10–12, counts launches in the
 * one-byte record "pc" and shows one of three menus: index 0 for info, 1 for ended and 2 for the
 * key-4 screen, picked by i__screenStates. The host sends keys, pointer events, paint and
 * per-frame update through this object. update builds the menus lazily, opens the chosen one when
 * the index changes and acts on the command the menu returns. Opening the link or quitting sets
 * b_limitExed, and update then destroys the app.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialManager implements Runnable 
{
	
    private int i__elapsed;
	private Menu menu__currentScreen;
	private Menu [] menu__screens;
	private int i__timeoutMS;
	private int i__usageLimit;
	private String s__link;
	private boolean b_screenAddedTime;
	private boolean b_enable;
	private boolean b_limitExed;
	private boolean b_isTrialInUse;
	private int i__screenStates;
	private int i__uses;



	public TrialManager()
	{		
		s__link = GameScreen.getString ( 10 );
		
		// The trial is active only when string 10 exists; every public handler returns early
		// otherwise.
		b_isTrialInUse = s__link != null;

		 // The value "nolink" keeps the trial on but hides the link command and its text.
		 b_enable = ! "nolink".equals ( s__link );		
		 
		 String s_timeoutSec;
		 
		 // String 11 holds seconds, so "60" gives 60000 ms. When it is absent the timeout stays 0,
		 // which addTime treats as no timeout.
		 if ( (s_timeoutSec = (GameScreen.getString ( 11 )) ) != null )
	          i__timeoutMS = Integer.parseInt(s_timeoutSec) * 1000;
		 
		String s_IUs;
		
		if ( (s_IUs = (GameScreen.getString ( 12 )) ) != null )
		{
	          i__usageLimit = Integer.parseInt(s_IUs);
	          
		   // A limit of 0 turns off launch counting, so i__uses stays 0.
		   if ( i__usageLimit != 0 )
		   {
		      byte[] b_ary;
		      
		      // stored launch counter
		      if ( (b_ary = GameScreen.readRecord ( "pc" )) != null )
		      {
		         i__uses =  (int) b_ary[0];
		      }
		      else
		         b_ary = new byte[1];
		      
		      // The count is raised before the check, so with limit 3 the fourth launch gives 4 >
		      // 3 and opens the ended screen.
		      i__uses ++; // increse usages count
		      b_ary[0] = (byte) i__uses;
		      GameScreen.saveRecordChecked ( "pc" , b_ary, 1 );
		      
		      if ( i__uses > i__usageLimit )
		         i__screenStates = 1; // Show Trial ended
		   }
		}
	}



	/**
	 * Returns true when the key is consumed. Key 2 picks the info or ended screen from the launch
	 * count; key 4 picks screen 2 and stops the timeout clock.
	 */
	public final boolean handleKey(int key_code)
	{	
		if ( ! b_isTrialInUse ) 
		{
		    return false;
		}
	    if ( key_code == 2 ) 
		{
			 GameScreen.setRecordWritable( false );

			 if ( i__uses > i__usageLimit )
				 i__screenStates = 1;
			 else
				 i__screenStates = 0; // Show Trial Info
			 
			 return true;
	    }
		else if ( key_code == 4 )
		{
			b_screenAddedTime = false;
			i__screenStates = 2;
			return true;
		}

		return false;
	}



	/**
	 * Returns 2 when no trial is active, 4 when the player chose to continue, and 0 otherwise.
	 */
	public final int update(int i_timer)
    {
		if (  !b_isTrialInUse  )
		{
			return 2;
		}
		if ( b_limitExed )
		{
			return 0;
		}
		int i_ret = 0;
		int[] i_arr__reuturnArray;
		if( menu__screens == null ) 
		{
			buildScreens();
		}

		// The call that switches screens only opens the new one; its menu update runs from the
		// next call on.
		if( (menu__currentScreen == null) || (menu__currentScreen !=  menu__screens[ i__screenStates ]) ) 
		{
			menu__currentScreen = menu__screens[ i__screenStates ];
			menu__currentScreen.open();
		} else
	    if( (i_arr__reuturnArray = menu__currentScreen.update( i_timer )) != null )
		{

			// Index 1 of the menu result holds the command: 1 or 5 continue, 24 opens the link, 6
			// quits.
			if ( i_arr__reuturnArray[1] == 1 ) // continue, start the timeout
			{
				b_screenAddedTime = true;
			    i_ret = 4; 
			}
			else
		    if ( i_arr__reuturnArray[1] == 24 )
			{
					GameMidlet.openUrl( s__link ); // Open URL
					b_limitExed = true;
			}			
			else
		    if ( i_arr__reuturnArray[1] == 5 )
			{
			    b_screenAddedTime = true;
			    i_ret = 4; 
			}
			else
		    if ( i_arr__reuturnArray[1] == 6 )
			{
				b_limitExed = true;
			}
		} 

		// On continue the menus are dropped and commands cleared, so the next update rebuilds them
		// from the current counts.
		if( i_ret != 0 )
		{
		    i__screenStates = 0;		// reset current screen index
			GameScreen.clearCommands();	// clear used commands
			menu__currentScreen = null; // free menu
			menu__screens = null;		// free menus
		}
		
		// Runs after opening the link or quitting; any exception from shutdown is ignored.
		if ( b_limitExed )
		{
            try
            {
                GameMidlet.getInstance().destroyApp( false );
                                                        
            }
            catch( Exception minor )
            {
            }		
		}
		
		return i_ret;
	}



	public final void paint(Graphics g)
	{
		if ( !b_isTrialInUse ) 
		{
		    return;
		}

		if ( menu__currentScreen != null )
			  menu__currentScreen.paint(g, 0, 0);

	}



	public final void pointerPressed(int x, int y) 
	{
		if ( !b_isTrialInUse || b_limitExed ) 
		{
		    return;
		}
  
        if ( menu__currentScreen != null )
              menu__currentScreen.handleKey(x, y);
	}



	public final void pointerDragged(int x, int y, int lastX) 
	{
		if ( !b_isTrialInUse || b_limitExed ) 
		{
			return;
		}
		
		if ( menu__currentScreen != null )
			  menu__currentScreen.handlePointer(x, y, lastX);
		
	}



    public final void run()
    {

    }
	
	public final void buildScreens()
	{
		String s_sub1 = GameScreen.loadString( 179 );
		
		String s_sub2;
		
		// Remaining uses count the current launch: with limit 5 and uses 2 the text shows 5 - 2 +
		// 1 = 4.
		if ( i__usageLimit > 0 ) // Add Usage count info
		{
			 s_sub1 += "\\n" +
				       GameScreen.fillPlaceholders( GameScreen.loadString( 180 ), 
				    		   						new String[]{  ""+ (i__usageLimit - i__uses +1) } );
			 if (  i__uses > i__usageLimit )	// limit exceeded
			 {
			     s_sub2 =  GameScreen.loadString( 181 );
			     
			 }
			 else
			 {
				 s_sub2 = GameScreen.loadString( 182 );
			 }
		}
		else
		{
			s_sub2 = GameScreen.loadString( 182 );
		}
		
		String s_sub3;
		
		String s_sub4;
		
		// With the link enabled, command 24 is registered and string 183 is added to screen 1;
		// otherwise string 185 serves as both screen 1's closing line and screen 2's body.
		if ( b_enable )// Message for link url
		{	  
			  GameScreen.addCommand( 24, 169, 0 );	
			  s_sub3 = s_sub2 + "\\n" 
	      					   + GameScreen.loadString( 183 );
			  s_sub4 = GameScreen.loadString( 184 );
		}
		else
		{
			  s_sub4 = GameScreen.loadString( 185 );
			  s_sub3 = s_sub2 + "\\n" + s_sub4;
		}
		
		menu__screens = new Menu [3];

		String s_title1 = GameScreen.loadString( 186 );
		
		menu__screens[0] = GameMidlet.newMenu();
		menu__screens[0].setLayout( 1, 2, 0 );		  		
		menu__screens[0].addTitle( s_title1 , null, 1 );
		
		menu__screens[0].addEntry( 1, 
				                  1, 
				                  s_sub1 , 
				                  null,
				                  0 );
		menu__screens[0].setCursor( 1, 0 );
		menu__screens[0].setSize( GameScreen.getScreenWidth(), GameScreen.getGameAreaHeight() );


		menu__screens[1] = GameMidlet.newMenu();
		menu__screens[1].setLayout( 1, 2, 0 );
		menu__screens[1].addTitle( s_title1 , null, 1 );
		
		menu__screens[1].addEntry( 1, 
				                  1,
				                  s_sub3 , 
				                  null,
				                  0 );
		
		if ( b_enable )
		{
			menu__screens[1].setCursor( 24, 0 );		  		
			  
		}		  		

		
		// Screen 1 always gets command 6 in slot 1, so from the ended screen the player can only
		// quit or open the link.
		menu__screens[1].setCursor( 6, 1 );
		menu__screens[1].setSize( GameScreen.getScreenWidth(), GameScreen.getGameAreaHeight() );

		menu__screens[2] = GameMidlet.newMenu();
		menu__screens[2].setLayout( 1, 2, 0 );
		menu__screens[2].addTitle( s_title1 , null, 1 );
		
		menu__screens[2].addEntry( 1,				                              
				                  1, 
				                  s_sub4 , 
				                  null,
				                  0 );
		if ( b_enable )
		{
			menu__screens[2].setCursor( 24, 0 ); 
		} 
		// Right softkey depends on limit exceeding
		if ( i__uses > i__usageLimit )
		{
			// limit exceeded, the game cannot be continued
			menu__screens[2].setCursor( 6, 1 );
		}
		else
		{
			// the user can continue the game
			menu__screens[2].setCursor( 5, 1 );
		}
		menu__screens[2].setSize( GameScreen.getScreenWidth(), GameScreen.getGameAreaHeight() );
	}
	
	/**
	 * Time counts only after the player continued and a timeout is set. With 60000 ms and 50 ms
	 * steps, the 1201st call reaches 60050 and shows screen 1.
	 */
	public final void addTime( int i_time )
	{
	    if ( ! b_screenAddedTime || (i__timeoutMS == 0) )
	    	return;
	    
	    i__elapsed += i_time;
	    
		if ( i__elapsed > i__timeoutMS )
		{
			i__screenStates = 1; // time elapsed
			b_screenAddedTime = false;
			GameMidlet.getInstance().onStateChange( 5 );
		}
	}
	
	public final String getTitle() 
	{
		if ( ! b_isTrialInUse )
			return null;
		
		return GameScreen.loadString( 187 );
	}
	
	/**
	 * Reports 4 while the trial is active, otherwise 2.
	 */
	public final int getPriority()
	{
		return b_isTrialInUse ? 4 : 2;
	}
	
}
