public final class Renderer
{

	/**
	 * Every key first sets inputMode to 1 and plays sound 20, then dispatches on the open menu and
	 * the key.
	 */
	static void handleKeyEvent( int keyCode )
	{
		GameCanvas.firstFetch = true ;
		setMode( 1 ) ;

		GameCanvas.playSound( 20 ) ;

		outer:
		switch ( GameCanvas.menuIndex2 )
		{
			case 0:
			case 1:
			case 6:
			case 11:
			{
				// In menus 0, 1, 6 and 11 a plain break leaves this switch and runs the new-game
				// block below; break outer and return both skip it.
				switch ( keyCode )
				{
					case 0:
					{
						// Key 0 activates the highlighted row by recursing with that row's item
						// id, so the mode change and sound 20 happen twice.
						handleKeyEvent( GameCanvas.menuItems[GameCanvas.menuIndex2][GameCanvas.cursorIndex] ) ;
						break outer ;
					}

					case 1:
					{
						GameCanvas.requestRepaint2() ;
						break outer ;
					}

					case 3:
					{
						GameCanvas.pendingMessage = null ;

						if ( Camera.isActive() )
						{
							enterState( 3, 1, true ) ;
							GameCanvas.requestRepaint2() ;
							break outer ;
						}

						// A non-zero first save byte means a game can be continued.
						boolean isContinue = GameCanvas.saveData[0] != 0 ? true : false ;
						Sprite2.clear() ;

						if ( isContinue )
						{
							enterState( 7, 1, true ) ;
							break outer ;
						}

						GameCanvas.resetGame() ;
						break outer ;
					}

					case 4:
					{
						Input.active = false ;
						GameCanvas.prepareGame() ;

						if ( !GameCanvas.dirty2 && GameCanvas.menuResource == null )
						{
							GameCanvas.openFile( "/m9" ) ;
							loadSprite( GameCanvas.createSprite( 9 ) ) ;
							GameCanvas.closeFile() ;
						}

						Camera.setState( 3 ) ;

						if ( GameCanvas.playCount == 0 && GameCanvas.cheatFlag == 0 )
							GameCanvas.showIntro() ;

						GameCanvas.applyOption( 0 ) ;
						GameCanvas.setVisible( false ) ;
						break outer ;
					}

					case 5:
					{
						enterState( 6, 1, true ) ;
						break outer ;
					}

					case 6:
					{
						GameCanvas.showPage( 0 ) ;
						break outer ;
					}

					case 7:
					{
						GameCanvas.showPage( 1 ) ;
						break outer ;
					}

					case 8:
					{
						enterState( 2, 1, true ) ;
						GameCanvas.requestRepaint2() ;
						break outer ;
					}

					case 9:
					{
						enterState( 1, 1, true ) ;
						GameCanvas.setLoadMode( 8 ) ;
						break outer ;
					}

					case 14:
					{
						// With row and column at zero and cleared set, the plain break runs the
						// new-game block instead of this restart.
						if ( GameCanvas.mapRow == 0 && GameCanvas.cursorX == 0 && GameCanvas.cleared )
							break ;

						GameCanvas.skipRestore = true ;
						GameCanvas.clearScreen( 0 ) ;
						changeState( GameCanvas.backBuffer, 0 ) ;
						GameCanvas.flashing = true ;
						GameCanvas.saveRequested = true ;
						releaseScript( 6 ) ;
						resetLevel( 1 ) ;
						break outer ;
					}

					case 34:
					{
						enterState( 5, 1, true ) ;
						break outer ;
					}

					case 47:
					{
						GameCanvas.setLoadMode( 19 ) ;
						GameCanvas.stopPlayback() ;
						String textID = "" ;
						String loadingID = "LOADING" ;
						GameCanvas.clearImages() ;
						Platform.showText( loadingID, 0 ) ;
						break outer ;
					}

					// Key 48 always starts a new game through the block below.
					case 48:
						break ;

					// This falls through to default, so state 12 is entered but the new-game block
					// never runs.
					case 97:
						enterState( 12, 1, true ) ;
					default:
						return ;

					case 110:
					{
						GameCanvas.setLoadMode( 19 ) ;
						Platform.openExternal() ;
						break outer ;
					}
				}

				// start a new game with default settings
				GameCanvas.difficulty = 2 ;
				GameCanvas.pendingSkip = true ;
				GameCanvas.cleared = true ;
				Sprite2.clear() ;
				GameCanvas.bulletCount = 0 ;
				Sprite2.count = 0 ;
				GameCanvas.menuX = 0 ;
				GameCanvas.menuY = 0 ;

				for ( int i = 0 ; i < GameCanvas.actionState2.length ; i++ )
				{
					GameCanvas.actionState2[i] = 0 ;
				}

				GameCanvas.clearScreen( 0 ) ;
				resetLevel( 0 ) ;
				changeState( GameCanvas.backBuffer, 0 ) ;
				break ;
			}

			case 2:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.stopPlayback() ;
						GameCanvas.setLoadMode( 99 ) ;
						break outer ;
					}

					case 26:
					{
						// From modeIndex 2 this goes back to state 9 instead of closing the
						// overlay.
						if ( GameCanvas.modeIndex == 2 )
						{
							popHistory() ;
							enterState( 9, 2, false ) ;
							break outer ;
						}

						showOverlay( false ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 3:
			{
				switch ( keyCode )
				{
					case 25:
					{
						// The same continue test as in menu 0, but here row, column and combo
						// level are also reset before the branch.
						boolean isContinue = GameCanvas.saveData[0] != 0 ? true : false ;
						Sprite2.clear() ;

						GameCanvas.mapRow = 0 ;
						GameCanvas.cursorX = 0 ;
						GameCanvas.comboLevel = 0 ;

						if ( isContinue )
						{
							GameCanvas.cheatFlag = 0 ;
							GameCanvas.enterShop() ;
							enterState( 7, 1, true ) ;
							popHistory() ;
							break outer ;
						}

						GameCanvas.resetGame() ;
						break outer ;
					}

					case 26:
					{
						showOverlay( false ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 4:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.musicEnabled = true ;
						GameCanvas.lockCamera = true ;
						break ;
					}

					case 26:
					{
						GameCanvas.musicEnabled = false ;
						GameCanvas.lockCamera = false ;
						break ;
					}

					default:
						break ;
				}

				playScript( 3, true ) ;
				return ;
			}

			case 5:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.cheatFlag = 0 ;
						GameCanvas.frameStart = 0L ;
						GameCanvas.enterShop() ;
						GameCanvas.saveBuffer2 = null ;
						GameCanvas.setLoadMode( 15 ) ;
						break outer ;
					}

					case 26:
					{
						handleSelect( 0 ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 7:
			{
				GameCanvas.cleared = false ;
				int level = 0 ;

				// Fall-through counts the steps: key 50 gives difficulty 0, 51 gives 1, 52 gives
				// 2, 53 gives 3.
				switch ( keyCode )
				{
					case 53:
						level++ ;
					case 52:
						level++ ;
					case 51:
						level++ ;
					case 50:
					{
						GameCanvas.difficulty = level ;
						Camera.reset() ;

						for ( int i = 0 ; i < GameCanvas.actionState2.length ; i++ )
							GameCanvas.actionState2[i] = 0 ;

						if ( GameCanvas.hasTarget )
						{
							GameCanvas.hasTarget = false ;
							Camera.release() ;
						}

						GameCanvas.setLoadMode( 16 ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 8:
			{
				switch ( keyCode )
				{
					case 26:
					{
						Camera.apply( GameCanvas.cheatFlag == 0, 0 ) ;
						startTransition() ;
						return ;
					}

					case 28:
						return ;

					default:
						return ;
				}
			}

			case 9:
			{
				switch ( keyCode )
				{
					case 4:
					{
						Input.active = false ;
						GameCanvas.resetStage() ;
						openDialog( 1, 24, 6, 0, 2, GameCanvas.dialogText ) ;
						GameCanvas.prepareGame() ;

						if ( GameCanvas.playCount == 0 && GameCanvas.cheatFlag == 0 )
							GameCanvas.showIntro() ;

						GameCanvas.applyOption( 0 ) ;
						GameCanvas.setVisible( false ) ;
						break outer ;
					}

					case 5:
					{
						enterState( 6, 2, true ) ;
						break outer ;
					}

					case 6:
					{
						GameCanvas.showPage( 0 ) ;
						break ;
					}

					case 8:
					{
						closeSubMenu() ;
						enterState( 2, 2, false ) ;
						GameCanvas.requestRepaint2() ;
						break outer ;
					}

					case 12:
					{
						resumeGame() ;
						break outer ;
					}

					case 13:
					{
						closeSubMenu() ;
						enterState( 10, 2, false ) ;
						GameCanvas.requestRepaint2() ;
						break outer ;
					}

					default:
						break ;
				}

				return ;
			}

			case 10:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.loadLevel( 14, 4, GameCanvas.currentLevel ) ;
						GameCanvas.loadSaveData() ;
						GameCanvas.clearScreen( 0 ) ;
						playScript( 5, true ) ;
						GameCanvas.loadSoundSet( 0 ) ;
						GameCanvas.dirty2 = false ;
						changeState( GameCanvas.backBuffer, 0 ) ;
						GameCanvas.pendingLoad = true ;
						GameCanvas.autoPlay = true ;
						GameCanvas.showBanner = false ;
						GameCanvas.isPaused = false ;
						break outer ;
					}

					case 26:
					{
						popHistory() ;
						enterState( 9, 2, false ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 12:
			{
				// keyCode must be at least 98 and inside menuPositions; 98 reads row 0 and 99
				// reads row 1, each holding an x and a y.
				GameCanvas.menuX = GameCanvas.menuPositions[keyCode - 98][0] ;
				GameCanvas.menuY = GameCanvas.menuPositions[keyCode - 98][1] ;
				GameCanvas.setLoadMode( 16 ) ;
				GameCanvas.positionChanged = true ;
				GameCanvas.panels[1].open( 2 ) ;
				return ;
			}

			case 13:
			{
				switch ( keyCode )
				{
					// Keys 113 to 116 pick options 0 to 3.
					case 113:
						GameCanvas.applyOption( 0 ) ;
						break ;

					case 114:
						GameCanvas.applyOption( 1 ) ;
						break ;

					case 115:
						GameCanvas.applyOption( 2 ) ;
						break ;

					case 116:
						GameCanvas.applyOption( 3 ) ;
						break ;

					default:
						break ;
				}

				GameCanvas.requestRepaint2() ;
				break ;
			}

			case 14:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.tryPurchase( 1 ) ;
						popHistory() ;
						break outer ;
					}

					case 26:
					{
						popHistory() ;
						GameCanvas.activeNow = true ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 15:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.exchangeCredits() ;
						popHistory() ;
						break outer ;
					}

					case 26:
					{
						popHistory() ;
						GameCanvas.activeNow = true ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 16:
			case 17:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.activeNow = true ;

						// Menu 16 confirms into subScreen 2 and menu 17 into subScreen 3.
						if ( GameCanvas.menuIndex2 == 16 )
						{
							GameCanvas.subScreen = 2 ;
							GameCanvas.setLoadMode( 12 ) ;
						}
						else
						{
							GameCanvas.subScreen = 3 ;
							GameCanvas.setLoadMode( 12 ) ;
						}

						GameCanvas.confirmMode = false ;
						break outer ;
					}

					case 26:
					{
						GameCanvas.activeNow = true ;
						GameCanvas.confirmMode = false ;
						GameCanvas.setLoadMode( 12 ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 18:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.clearScreen( 0 ) ;
						GameCanvas.exitRequested = true ;
						resetLevel( 1 ) ;
						break outer ;
					}

					case 26:
					{
						GameCanvas.loadSaveData() ;
						GameCanvas.clearScreen( 0 ) ;
						playScript( 5, true ) ;
						GameCanvas.loadSoundSet( 0 ) ;
						GameCanvas.dirty2 = false ;
						GameCanvas.pendingLoad = true ;
						GameCanvas.autoPlay = true ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			default:
				break ;
		}
	}


	/**
	 * Key 0 goes back one history step and key 1 acts on the highlighted row.
	 */
	static void handleSelect( int keyCode )
	{
		switch ( keyCode )
		{
			case 0:
			{
				// Captured before popHistory, so screen 6 compares against the mode shown before
				// going back.
				int prevState = GameCanvas.displayMode ;
				popHistory() ;

				switch ( GameCanvas.screenId )
				{
					case 3:
					{
						if ( ( GameCanvas.displayMode == 0 || GameCanvas.displayMode == 9 ) && GameCanvas.dataLoaded )
							GameCanvas.releaseData() ;

						if ( GameCanvas.displayMode == 0 )
							showOverlay( false ) ;
						else
							enterState( GameCanvas.displayMode, GameCanvas.modeIndex, false ) ;

						GameCanvas.restoreDefaults() ;
						GameCanvas.requestRepaint2() ;
						break ;
					}

					case 6:
					{
						if ( prevState == 9 )
						{
							resumeGame() ;
							break ;
						}

						GameCanvas.menuOpen = true ;
						GameCanvas.stopMusic() ;
						refreshView() ;
						break ;
					}

					// Without dirty2 set, data is released and the overlay closed only for the
					// mode that matches each screen: 10 for 103, 13 for 120.
					case 103:
					case 120:
					{
						if ( !GameCanvas.dirty2 )
						{
							if ( GameCanvas.screenId == 103 && GameCanvas.displayMode == 10
									|| GameCanvas.screenId == 120 && GameCanvas.displayMode == 13 )
							{
								if ( GameCanvas.dataLoaded )
									GameCanvas.releaseData() ;

								showOverlay( false ) ;
							}

							GameCanvas.restoreDefaults() ;
							GameCanvas.requestRepaint2() ;
							break ;
						}

						pauseGame() ;
						break ;
					}

					default:
						break ;
				}

				GameCanvas.playSound( 21 ) ;
				return ;
			}

			case 1:
			{
				// The toggles are tested in order and the first match wins; only rows none of them
				// claim reach setMode(2).
				if ( isOptionTwoSelected() )
				{
					toggleFlagJ() ;
					return ;
				}

				if ( GameCanvas.isSpecialCursor() )
				{
					GameCanvas.toggleOption() ;
					return ;
				}

				if ( isOptionSevenSelected() )
				{
					toggleFlagL() ;
					return ;
				}

				if ( isOptionEightSelected() )
				{
					toggleOptionA( true ) ;
					return ;
				}

				if ( isOptionNineSelected() )
				{
					toggleOptionB( true ) ;
					return ;
				}

				// Item 34 keeps the current mode while cheatFlag is zero.
				if ( GameCanvas.menuItems[GameCanvas.menuIndex2][GameCanvas.cursorIndex] == 34 && GameCanvas.cheatFlag == 0 )
					break ;

				setMode( 2 ) ;
				break ;
			}

			default:
				break ;
		}
	}

	/**
	 * Cursor placement applies only while inputMode is not 2.
	 */
	static void handleStateChange()
	{
		if ( GameCanvas.inputMode != 2 )
		{
			switch ( GameCanvas.menuIndex2 )
			{
				case 0:
				case 9:
				{
					if ( GameCanvas.pendingScreen == 3 && !GameCanvas.pendingLoad )
					{
						GameCanvas.restoreDefaults() ;
					}

					break ;
				}

				case 2:
				case 3:
				case 5:
				case 10:
				{
					GameCanvas.setCursor( 1 ) ;
					return ;
				}

				case 4:
				case 16:
				case 17:
				{
					GameCanvas.setCursor( 0 ) ;
					return ;
				}

				case 13:
				{
					if ( GameCanvas.displayMode == 13 )
						GameCanvas.restoreCursor() ;

					Input.active = false ;
					return ;
				}

				case 14:
				case 15:
				{
					GameCanvas.setCursor( 1 ) ;
					return ;
				}

				default:
					break ;
			}
		}
	}

	static void setMode( int newMode )
	{
		switch ( newMode )
		{
			case 1:
			{
				// Only mode 1 recomputes item widths, and it does so before inputMode changes.
				totalItemWidth() ;
				break ;
			}
			default: break ;
		}
		GameCanvas.inputMode = newMode ;
	}


	static boolean isOptionTwoSelected()
	{
		if ( GameCanvas.menuIndex2 == 6 && GameCanvas.cursorIndex == 2 )
			return true ;

		return false ;
	}


	static boolean isOptionEightSelected()
	{
		if ( GameCanvas.menuIndex2 == 6 && GameCanvas.cursorIndex == 8 )
			return true ;

		return false ;
	}


	static boolean isOptionNineSelected()
	{
		if ( GameCanvas.menuIndex2 == 6 && GameCanvas.cursorIndex == 9 )
			return true ;

		return false ;
	}


	static void toggleOptionA( boolean manual )
	{
		// Bit 0 of optionFlags; the row shows item 74 while it is set and 75 while it is clear.
		GameCanvas.optionFlags ^= 1 ;
		GameCanvas.menuItems[GameCanvas.menuIndex2][GameCanvas.cursorIndex] = 74 + ( ( GameCanvas.optionFlags & 1 ) != 0 ? 0 : 1 ) ;
		GameCanvas.requestRepaint2() ;
	}


	static void toggleOptionB( boolean manual )
	{
		// Bit 1 of optionFlags; the row shows item 76 while it is set and 77 while it is clear.
		GameCanvas.optionFlags ^= 2 ;
		GameCanvas.menuItems[GameCanvas.menuIndex2][GameCanvas.cursorIndex] = 76 + ( ( GameCanvas.optionFlags & 2 ) != 0 ? 0 : 1 ) ;
		GameCanvas.requestRepaint2() ;
	}


	static void toggleFlagJ()
	{
		GameCanvas.musicEnabled = !GameCanvas.musicEnabled ;
		// The row shows item 30 while music is on and 31 while it is off.
		GameCanvas.menuItems[GameCanvas.menuIndex2][GameCanvas.cursorIndex] = 30 + ( GameCanvas.musicEnabled ? 0 : 1 ) ;

		if ( GameCanvas.musicEnabled )
		{
			// Sound 3 plays while dirty2 is set, as pauseGame leaves it, and sound 0 otherwise.
			if ( GameCanvas.dirty2 )
				GameCanvas.playSound( 3 ) ;
			else
				GameCanvas.playSound( 0 ) ;
		}
		else
			GameCanvas.stopPlayback() ;

		GameCanvas.requestRepaint2() ;
	}

	static boolean isOptionSevenSelected()
	{
		if ( GameCanvas.menuIndex2 == 6 && GameCanvas.cursorIndex == 7 )
			return true ;

		return false ;
	}

	static void toggleFlagL()
	{
		GameCanvas.finished = !GameCanvas.finished ;
		// The row shows item 36 while finished is set and 37 while it is clear.
		GameCanvas.menuItems[GameCanvas.menuIndex2][GameCanvas.cursorIndex] = 36 + ( GameCanvas.finished ? 0 : 1 ) ;
		GameCanvas.requestRepaint2() ;
	}


	/**
	 * Pause the game
	 */
	static void pauseGame()
	{
		if ( GameCanvas.screenId == 6 )
		{
			// displayMode2 is refreshed only when pausing from screen 6; resumeGame falls back to
			// it when history holds no game screen.
			GameCanvas.displayMode2 = GameCanvas.displayMode ;
		}

		// dirty2 marks the paused state; resumeGame clears it and the music toggle reads it.
		GameCanvas.dirty2 = true ;
		GameCanvas.stopPlayback() ;

		enterState( 9, 2, true ) ;
	}

	private static void resumeGame()
	{
		GameCanvas.dirty2 = false ;

		refreshView() ;

		// unwind the history back to the game screen
		int j ;
		// This makes at most historyDepth + 1 pops. j ends below zero once all of them are used,
		// even if the last one reached screen 6, so the fallback below can run then too.
		for ( j = GameCanvas.historyDepth ; GameCanvas.screenId != 6 && j >= 0 ; j-- )
		{
			popHistory() ;
		}

		if ( j < 0 )
		{
			// A negative displayMode2 means no saved mode, so the game screen is reloaded instead.
			if ( GameCanvas.displayMode2 >= 0 )
				changeState( 6, GameCanvas.displayMode2 ) ;
			else
				GameCanvas.setLoadMode( 6 ) ;
		}

		setActiveSlot( 0 ) ;
		GameCanvas.menuOpen = true ;

		if ( GameCanvas.inGame )
		{
			GameCanvas.menuOpen2 = true ;
		}

		if ( GameCanvas.isPaused )
		{
			GameCanvas.drawHud( GameCanvas.screenGraphics ) ;
		}
	}


	/**
	 * Measures text from start for length bytes and splits it into lines no wider than cellIdx and
	 * pages no taller than rowHeight. Per line, cellValues holds its width, frameDurations its end
	 * position and cellFlags its tallest font. Per page, itemCounts holds its start position,
	 * frameStack its first line, lineWidths its height and frameSizes its widest line. It returns
	 * the position where it stopped once frameDepth passes lastLine, or end.
	 */
	static int layoutText( Sprite3[] fontRows, Sprite3 font2, byte[] rawData,
			int start, int length, int cellIdx, int rowHeight, int lastLine )
	{
		int end = start + length ;
		int lastSpace = 0 ;
		int widthAtSpace = 0 ;
		byte fontAtSpace = 0 ;
		byte phaseAtSpace = 0 ;
		byte lineFont = GameCanvas.baseFontIndex ;
		byte lineState = GameCanvas.cachedState ;
		byte linePhase = GameCanvas.cachedPhase ;
		int lineBreak = 0 ;
		int firstLine = 0 ;
		int fontHeight = GameCanvas.getLineHeight( fontRows[GameCanvas.baseFontIndex] ) ;

		// Only a fresh layout seeds the first line and page; otherwise the arrays keep what an
		// earlier call built.
		if ( GameCanvas.frameOffset == 0 )
		{
			GameCanvas.cellValues[0] = 0 ;
			GameCanvas.itemCounts[0] = 0 ;
			GameCanvas.frameStack[0] = 0 ;
			GameCanvas.itemTypes[0] = lineFont ;
			GameCanvas.keyBuffer[0] = 0 ;
			GameCanvas.cellFlags[0] = lineFont ;
			GameCanvas.lineFlags[0] = lineState ;
			firstLine = 1 ;
		}

		// Each step moves charByteLength + 1 bytes, so pos + charByteLength is the last byte of
		// the current character.
		for ( int pos = start ; pos < end ; pos += GameCanvas.charByteLength( rawData, pos ) , pos++ )
		{
			int ch = GameCanvas.decodeChar( rawData, pos ) ;

			if ( ch > 32 )
			{
				if ( ch == 37 ) // format code
				{
					pos++ ;

					// optional repeat count in front of the format character
					int digit = rawData[pos] & 0xff ;

					int number = -1 ;

					// number stays -1 when no digits follow the percent sign, which tells 'n' to
					// measure its actual value.
					while ( digit >= '0' && digit <= '9' )
					{
						if ( number < 0 )
							number = 0 ;

						number = number * 10 + ( digit - '0' ) ;

						++pos ;
						digit = rawData[pos] & 0xff ;
					}

					// A count reserves that many digit-zero widths, using spacing[0] in place of
					// the zero's own spacing; "%3n" reserves three.
					for ( int j = 0 ; j < number ; j++ )
					{
						int zero = Sprite3.charMap['0'] & 0xff ;
						GameCanvas.cellValues[GameCanvas.frameOffset] += GameCanvas.charAdvance( fontRows[GameCanvas.baseFontIndex], zero ) -
								fontRows[GameCanvas.baseFontIndex].spacing[zero] + fontRows[GameCanvas.baseFontIndex].spacing[0] ;
					}

					int code = rawData[pos] & 0xff ;

					if ( code == 'n' )
					{
						if ( number == -1 )
						{
							int count = GameCanvas.writeDigits( GameCanvas.tabStops[GameCanvas.cachedPhase], 10, -1 ) ;

							for ( int j = 0 ; j < count ; j++ )
							{
								code = code >= Sprite3.charMap.length ? Sprite3.mapChar( GameCanvas.digitBuffer[j] )
										: 0xff & Sprite3.charMap[GameCanvas.digitBuffer[j]] ;
								GameCanvas.cellValues[GameCanvas.frameOffset] += GameCanvas.charAdvance( fontRows[GameCanvas.baseFontIndex], code ) ;
							}
						}

						// Each 'n', 's' and index-less 'i' uses one argument, so cachedPhase must
						// advance even when nothing was measured.
						GameCanvas.cachedPhase++ ;
					}
					else if ( code == 's' )
					{
						for ( int j = 0 ; j < GameCanvas.labels[GameCanvas.cachedPhase].length() ; j++ )
						{
							char labelChar = GameCanvas.labels[GameCanvas.cachedPhase].charAt( j ) ;
							int mapped = labelChar >= Sprite3.charMap.length ? Sprite3.mapChar( labelChar )
									: 0xff & Sprite3.charMap[labelChar] ;
							GameCanvas.cellValues[GameCanvas.frameOffset] += GameCanvas.charAdvance( fontRows[GameCanvas.baseFontIndex], mapped ) ;
						}

						GameCanvas.cachedPhase++ ;
					}
					else if ( code == 'i' ) // inline icon
					{
						int index ;

						// Digits after 'i' pick the icon frame directly; without them the next
						// argument is used.
						if ( ( pos + 1 ) < end && rawData[pos + 1] != 0xa && rawData[pos + 1] >= '0' && rawData[pos + 1] <= '9' )
						{
							pos++ ;
							index = rawData[pos] - '0' ;

							while ( ( ( pos + 1 ) < end ) && ( rawData[pos + 1] != 0xa ) && ( rawData[pos + 1] >= '0' ) && ( rawData[pos + 1] <= '9' ) )
							{
								pos++ ;
								index = ( index * 10 ) + rawData[pos] - '0' ;
							}
						}
						else
						{
							index = GameCanvas.tabStops[GameCanvas.cachedPhase] ;
							GameCanvas.cachedPhase++ ;
						}

						// An out-of-range icon, or no icon font, adds no width but still uses up
						// its argument.
						if ( font2 != null && index < font2.frames.length )
						{
							int[] offset = fetchSlots( font2, index ) ;
							GameCanvas.cellValues[GameCanvas.frameOffset] += offset[2] - offset[0] + fontRows[GameCanvas.baseFontIndex].spacing[0] ;
						}
					}
					else if ( code == 'f' ) // font change
					{
						pos++ ;

						int font = rawData[pos] - '0' ;

						while ( ( ( pos + 1 ) < end ) && ( rawData[pos + 1] != 0xa ) && ( rawData[pos + 1] >= '0' ) && ( rawData[pos + 1] <= '9' ) )
						{
							pos++ ;
							font = ( font * 10 ) + rawData[pos] - '0' ;
						}

						if ( font < fontRows.length )
						{
							fontHeight = GameCanvas.getLineHeight( fontRows[font] ) ;

							// cellFlags keeps the tallest font used on the line, and that font
							// sets the line's height at a page break.
							if ( fontHeight > GameCanvas.getLineHeight( fontRows[GameCanvas.cellFlags[GameCanvas.frameOffset]] ) )
								GameCanvas.cellFlags[GameCanvas.frameOffset] = (byte) font ;

							GameCanvas.baseFontIndex = (byte) font ;
							// A font change resets the palette to 0.
							GameCanvas.cachedState = 0 ;
						}
					}
					else if ( code == 'p' ) // palette change
					{
						pos++ ;

						int palette = rawData[pos] - '0' ;

						while ( ( ( pos + 1 ) < end ) && ( rawData[pos + 1] != 0xa ) && ( rawData[pos + 1] >= '0' ) && ( rawData[pos + 1] <= '9' ) )
						{
							pos++ ;
							palette = ( palette * 10 ) + rawData[pos] - '0' ;
						}

						// A palette number at or above the font's paletteCount is ignored.
						if ( palette < fontRows[GameCanvas.baseFontIndex].paletteCount )
							GameCanvas.cachedState = (byte) palette ;
					}
					else if ( code == 'j' ) // page break
					{
						pos++ ;
						GameCanvas.frameDurations[GameCanvas.frameOffset] = pos ;
						GameCanvas.cellValues[GameCanvas.frameOffset] = widthAtSpace ;
						GameCanvas.cellFlags[GameCanvas.frameOffset] = fontAtSpace ;
						GameCanvas.cachedPhase = phaseAtSpace ;
						GameCanvas.cellValues[GameCanvas.frameOffset] -= fontRows[GameCanvas.baseFontIndex].spacing[0] ;

						if ( firstLine != 0 )
							GameCanvas.lineWidths[GameCanvas.frameDepth] = fontRows[GameCanvas.cellFlags[GameCanvas.frameOffset]].heights[0]
									& 0xff ;
						else
							GameCanvas.lineWidths[GameCanvas.frameDepth] += GameCanvas.lineHeight
									+ ( fontRows[GameCanvas.cellFlags[GameCanvas.frameOffset]].heights[0] & 0xff ) ;

						GameCanvas.growLineArrays() ;
						// The next page starts one byte after the 'j'.
						GameCanvas.itemCounts[GameCanvas.frameDepth] = GameCanvas.frameDurations[GameCanvas.frameOffset] + 1 ;
						GameCanvas.frameStack[GameCanvas.frameDepth] = GameCanvas.frameOffset + 1 ;
						GameCanvas.keyBuffer[GameCanvas.frameDepth] = GameCanvas.cachedPhase ;
						GameCanvas.itemTypes[GameCanvas.frameDepth] = GameCanvas.baseFontIndex ;
						GameCanvas.lineFlags[GameCanvas.frameDepth] = GameCanvas.cachedState ;
						firstLine = 1 ;

						// A new line entry is opened only when text remains, so no empty line is
						// left at the end.
						if ( pos < ( end - 1 ) )
						{
							GameCanvas.growItemArrays() ;
							GameCanvas.cellValues[GameCanvas.frameOffset] = 0 ;
							GameCanvas.cellFlags[GameCanvas.frameOffset] = GameCanvas.baseFontIndex ;
							lastSpace = 0 ;
						}

						if ( lastLine < GameCanvas.frameDepth )
							return pos ;

						lineFont = GameCanvas.baseFontIndex ;
						lineState = GameCanvas.cachedState ;
						linePhase = GameCanvas.cachedPhase ;
					}
					else if ( code == '%' )
					{
						// "%%" measures a literal percent sign.
						int mapped = code >= Sprite3.charMap.length ? Sprite3.mapChar( code ) : 0xff
								& Sprite3.charMap[code] ;
						GameCanvas.cellValues[GameCanvas.frameOffset] += GameCanvas.charAdvance( fontRows[GameCanvas.baseFontIndex], mapped ) -
								fontRows[GameCanvas.baseFontIndex].spacing[mapped] + fontRows[GameCanvas.baseFontIndex].spacing[0] ;
					}
				}
				else
				{
					// A backslash followed by 'n' in the data breaks the line like a newline byte.
					if ( ch == '\\' && ( rawData[pos + 1] & 0xff ) == 'n' )
					{
						pos++ ;
						GameCanvas.frameDurations[GameCanvas.frameOffset] = pos ;
						lineBreak = 1 ;
					}
					else
					{
						int mapped = ch >= Sprite3.charMap.length ? Sprite3.mapChar( ch ) : 0xff
								& Sprite3.charMap[ch] ;
						GameCanvas.cellValues[GameCanvas.frameOffset] += GameCanvas.charAdvance(
								fontRows[GameCanvas.baseFontIndex], mapped ) ;
					}
				}

				// too wide: go back to the last space and wrap there
				if ( GameCanvas.cellValues[GameCanvas.frameOffset] > cellIdx && lastSpace > 0 )
				{
					GameCanvas.frameDurations[GameCanvas.frameOffset] = lastSpace ;
					GameCanvas.cellValues[GameCanvas.frameOffset] = widthAtSpace ;
					GameCanvas.cellFlags[GameCanvas.frameOffset] = fontAtSpace ;
					GameCanvas.cachedPhase = phaseAtSpace ;
					// The loop step then moves past the space, so the next line starts on the
					// following word.
					pos = lastSpace ;
					lineBreak = 1 ;
				}
			}
			else if ( ch == ' ' )
			{
				// State is saved before the space's own width is added, so a wrapped line does not
				// include the trailing space.
				lastSpace = pos ;
				widthAtSpace = GameCanvas.cellValues[GameCanvas.frameOffset] ;
				fontAtSpace = GameCanvas.cellFlags[GameCanvas.frameOffset] ;
				phaseAtSpace = GameCanvas.cachedPhase ;
				GameCanvas.cellValues[GameCanvas.frameOffset] += GameCanvas.charAdvance( fontRows[GameCanvas.baseFontIndex], ' ' ) + fontRows[GameCanvas.baseFontIndex].spacing[0] ;
			}
			else if ( ch == '\n' )
			{
				GameCanvas.frameDurations[GameCanvas.frameOffset] = pos ;
				lineBreak = 1 ;
			}

			int step = GameCanvas.charByteLength( rawData, pos ) ;

			// Equality means this is the text's last character, so the final line is closed here.
			if ( ( pos + step ) == ( end - 1 ) )
			{
				GameCanvas.frameDurations[GameCanvas.frameOffset] = end ;
				lineBreak = 1 ;
			}

			if ( lineBreak != 0 )
			{
				// The gap after the last glyph is removed from the line width.
				GameCanvas.cellValues[GameCanvas.frameOffset] -= fontRows[GameCanvas.baseFontIndex].spacing[0] ;

				if ( firstLine != 0 )
				{
					GameCanvas.lineWidths[GameCanvas.frameDepth] = fontHeight ;
					GameCanvas.frameSizes[GameCanvas.frameDepth] = GameCanvas.cellValues[GameCanvas.frameOffset] ;
					firstLine = 0 ;
				}
				else
				{
					// Each later line adds the line gap plus the current font height: with a
					// lineHeight of 2 and fonts 10 high, two lines total 22.
					int added = ( GameCanvas.lineHeight + fontHeight ) ;
					GameCanvas.lineWidths[GameCanvas.frameDepth] += added ;

					// page full: start a new page with this line
					if ( GameCanvas.lineWidths[GameCanvas.frameDepth] > rowHeight )
					{
						// The line that overflowed moves to a new page, which starts one byte
						// after the previous line's end and takes the font, palette and argument
						// index saved at the start of that line.
						GameCanvas.lineWidths[GameCanvas.frameDepth] -= added ;
						GameCanvas.growLineArrays() ;
						GameCanvas.itemCounts[GameCanvas.frameDepth] = GameCanvas.frameDurations[GameCanvas.frameOffset - 1] + 1 ;
						GameCanvas.frameStack[GameCanvas.frameDepth] = GameCanvas.frameOffset ;
						GameCanvas.lineWidths[GameCanvas.frameDepth] = fontHeight ;
						GameCanvas.frameSizes[GameCanvas.frameDepth] = GameCanvas.cellValues[GameCanvas.frameOffset] ;
						GameCanvas.keyBuffer[GameCanvas.frameDepth] = linePhase ;
						GameCanvas.itemTypes[GameCanvas.frameDepth] = lineFont ;
						GameCanvas.lineFlags[GameCanvas.frameDepth] = lineState ;
					}
					else if ( GameCanvas.cellValues[GameCanvas.frameOffset] > GameCanvas.frameSizes[GameCanvas.frameDepth] )
					{
						GameCanvas.frameSizes[GameCanvas.frameDepth] = GameCanvas.cellValues[GameCanvas.frameOffset] ;
					}
				}

				if ( ( pos + step ) < ( end - 1 ) )
				{
					GameCanvas.growItemArrays() ;
					GameCanvas.cellValues[GameCanvas.frameOffset] = 0 ;
					GameCanvas.cellFlags[GameCanvas.frameOffset] = GameCanvas.baseFontIndex ;
					lastSpace = 0 ;
				}

				if ( lastLine < GameCanvas.frameDepth )
					return pos ;

				lineFont = GameCanvas.baseFontIndex ;
				lineState = GameCanvas.cachedState ;
				linePhase = GameCanvas.cachedPhase ;
				lineBreak = 0 ;
			}
		}

		GameCanvas.growLineArrays() ;
		// The closing page entry marks end and points one past the last line.
		GameCanvas.itemCounts[GameCanvas.frameDepth] = end ;
		GameCanvas.frameStack[GameCanvas.frameDepth] = GameCanvas.frameOffset + 1 ;
		return end ;
	}

}
