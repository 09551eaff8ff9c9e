/*
 * Builds a store of color values for each color variable and theme preset, rewrites some Normal
 * values from a selected color theme, and picks shades for indexed buttons. applyTheme first walks
 * colorTable, keeping rows that match the app-type flag, and writes each row's preset column into
 * the matching KeyValueList entry of the LanguageList passed as fonts. It then wraps the first 29
 * COLOR_THEMES rows in FontDescriptor records and finds the one named by settings.searchText. From
 * that theme it derives shades with ThemeUtils.resolveColor and writes them through putValueIn.
 * getShadeColor reads shadeTable and COLOR_THEMES, and shares no state with applyTheme beyond
 * these static tables.
 */
package app.settings2;

import app.captions.LanguageList;
import app.theme.FontDescriptor;
import app.theme.KeyValueList;
import app.theme.NamedFlag;
import app.theme.ThemeUtils;
import app.util3.Clock;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract holder of static tables and static methods; the unqualified COLOR_THEMES, isDarkTheme
 * and putValueIn come through the ThemeUtils superclass chain, since no static imports are
 * present.
 */
public abstract class ThemeColors extends ThemeUtils {
	/**
	 * Every row must keep eight cells in the order listed below, because applyTheme reads them by
	 * fixed position; adding a preset means a new column in every row and a new case in
	 * applyTheme's switch. Cells may hold a hex value, a plain color name such as "blue", or the
	 * name of another variable such as PrimaryColor or ControlColor. applyTheme stores all of
	 * these as text, unchanged.
	 */
	public static final String[][] colorTable = {
			// columns:
			//		0: app type flags, "S" and/or "R" (a dash means the flag is absent)
			//		1: name of the color variable
			//		2: Normal (also used for any other preset name)
			//		3: Sepia
			//		4: Dark
			//		5: Sage
			//		6: Rose
			//		7: Charcoal
			{"SR", "PrimaryColor",			 				"#3F51B5",	"#4E342E",	"#181818",  "#4F7F5A",  "#A45A6A",  "#555555"},
			{"SR", "PrimaryDarkColor",		 				"#303F9F",	"#3E2723",	"#121212",  "#3D6647",  "#7F3D4B",  "#454545"},
			{"SR", "AccentColor",			 				"#000000",	"#3E2723",	"#121212",  "#2F5D3C",  "#7F3D4B",  "#454545"},
			{"SR", "ControlColor",			 				"#FFFFFF",	"#FFFFFF",	"#FFFFFF",  "#FFFFFF",  "#FFFFFF",  "#FFFFFF"},
			{"SR", "ActionBarColor",		 				"PrimaryColor",	"PrimaryColor",	"PrimaryColor", "PrimaryColor",	"PrimaryColor",	"PrimaryColor"},
			{"SR", "ActionBarIconColor",	 				"ControlColor",	"ControlColor",	"ControlColor", "#FFFFFF",	"#FFFFFF",	"#FFFFFF"},
			{"SR", "TextColor",				 				"#2A2A2A",	"#5a4129",	"#e0e0e0",  "#24382A",  "#4A2430",  "#EEEEEE"},
			{"SR", "TitlesColor",			 				"#2A2A2A",	"#513a24",	"#e0e0e0",  "#24382A",  "#4A2430",  "#EEEEEE"},
			{"S-", "VerseNumberColor",		 				"blue", 	"#8d6e63",	"#e0e0e0",  "#24382A",  "#4A2430",  "#EEEEEE"},
			{"SR", "ChordTextColor",		 				"#0000FF",	"#0000FF",	"#64B5F6",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "TextHighlightColor",	 				"#ffff99",	"#ffff99",	"#404040",	"#E7F2B8",	"#FFE5B4",	"#606060"},
			{"SR", "LinkColor",				 				"#2A2A2A",	"#513a24",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "HintColor",				 				"#303030",	"#513a24",	"#a0a0a0",  "#5E7165",	"#785866",	"#C8C8C8"},
			{"SR", "BackgroundColor",		 				"#F2F2F2",	"#F4E8D0",	"#000000",	"#FAFDF8",	"#FFF5F7",	"#3A3A3A"},
			{"SR", "DialogBackgroundColor",	 				"#f0f0f0",	"#e9d8ba",	"#303030",  "#FAFDF8",	"#FFFAFB",	"#454545"},
			{"SR", "FootnoteBackgroundColor",  				"#e0e0e0",	"#e9d8ba",	"#1a1a1a",	"#E4F0DF",	"#F7E0E6",	"#424242"},
			{"SR", "PopupBackgroundColor",	 				"#e6e6e6",	"#e9d8ba",	"#202020",	"#FAFDF8",	"#FFFAFB",	"#454545"},
			{"SR", "FooterBackgroundColor",	 				"#e0e0e0",	"#DCCBAD",	"#252525",	"#E4F0DF",	"#F7E0E6", 	"#424242"},
			{"S-", "FooterPane2BackgroundColor", 			"#d0d0d0",	"#D9C6A5",	"#252525",	"#E4F0DF",	"#F7E0E6", 	"#424242"},
			{"S-", "AnnotationItemBackgroundColor", 		"#ffffff",	"#ECDDC4",	"#202020",	"#D7E8CF",	"#F1D4DC", 	"#505050"},
			{"S-", "HistoryItemBackgroundColor", 			"#ffffff",	"#ECDDC4",	"#202020",	"#D7E8CF",	"#F1D4DC", 	"#505050"},
			{"SR", "DividerColor",			 				"#d0d0d0",	"#d1c3a8",	"#404040",	"#C8DCC1",	"#E3BEC8",	"#666666"},
			{"S-", "ImageTabsBackgroundColor",				"#ffffff",	"#e9d8ba",	"#303030",  "#E4F0DF",	"#F7E0E6",	"#424242"},
			{"SR", "BlockBackgroundColor1",	 				"#d0d0d0",	"#d1c3a8",	"#404040",	"#D7E8CF",	"#F1D4DC",	"#606060"},
			{"SR", "BlockBackgroundColor2",	 				"#FFFFCC",	"#FFFFCC",	"#FFFFCC",	"#FFFFCC",	"#FFFFCC",	"#FFFFCC"},
			{"SR", "BlockBackgroundColor3",	 				"#B8FBF9",	"#B8FBF9",	"#B8FBF9",	"#B8FBF9",	"#B8FBF9",	"#B8FBF9"},
			{"SR", "BlockBackgroundColor4",	 				"#D6FFEA",	"#D6FFEA",	"#D6FFEA",	"#D6FFEA",	"#D6FFEA",	"#D6FFEA"},
			{"SR", "BookTabsBackgroundColor",				"#e0e0e0",	"#e3cda7",	"#1a1a1a",	"#E4F0DF",	"#F7E0E6",	"#424242"},
			{"SR", "BookTabsIconColor",						"PrimaryColor",	"#513a24",	"#e0e0e0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"SR", "BookTabsTextColor",						"PrimaryColor",	"#513a24",	"#e0e0e0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"SR", "BookTabsIndicatorColor",				"PrimaryColor",	"#513a24",	"#e0e0e0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"SR", "SliderBarColor",		 				"#D3D3D3",	"#d1c3a8",	"#FFFFFF",  "#CFE3C8",	"#EED0D8",	"#666666"},
			{"SR", "SliderProgressColor",	 				"PrimaryColor",	"#8d6e63",	"#e0e0e0",  "#4F7F5A",  "#A45A6A",  "#D0D0D0"},
			{"SR", "DialogButtonColor",		 				"PrimaryColor",	"PrimaryColor",	"#e0e0e0",  "#4F7F5A",  "#A45A6A",  "#D0D0D0"},
			{"SR", "ShareButtonColor",		 				"PrimaryColor",	"PrimaryColor",	"PrimaryColor", "#4F7F5A",  "#A45A6A",  "#555555"},
			{"SR", "ShareButtonTextColor",		 			"ControlColor",	"ControlColor",	"ControlColor", "#FFFFFF",  "#FFFFFF",  "#FFFFFF"},
			{"S-", "Pane1BackgroundColor",	 				"#f0f0f0",	"#e9d8ba",	"#000000",	"#F3FAF1",	"#FFF5F7", "#3A3A3A"},
			{"S-", "Pane2BackgroundColor",	 				"#e0e0e0",	"#E6D3B2",	"#101010",	"#E4F0DF",	"#F7E0E6", "#424242"},
			{"S-", "Pane1NameTextColor",	 				"#909090",	"#AA796E",	"#707070",	"#52685A",	"#6D4450",	"#EEEEEE"},
			{"S-", "Pane2NameTextColor",	 				"#909090",	"#AA796E",	"#707070",	"#52685A",	"#6D4450",	"#EEEEEE"},
			{"S-", "PaneSeparatorColor",					"#d0d0d0",	"#AA796E",	"#505050",	"#C8DCC1",	"#E3BEC8",	"#666666"},
			{"S-", "PaneSeparatorHandleColor",				"#c0c0c0",	"#AA796E",	"#909090",	"#c0c0c0",	"#c0c0c0",	"#909090"},
			{"S-", "PaneSeparatorHandleGripColor",			"#f0f0f0",	"#D9C4BF",	"#040404",	"#f0f0f0",	"#f0f0f0",	"#040404"},
			{"S-", "PaneNameBorderColor",					"#d3d3d3",	"#AA796E",	"#707070",	"#C8DCC1",	"#E3BEC8",	"#666666"},
			{"S-", "LayoutBackgroundColor", 				"#f4f4f4",	"#e9d8ba",	"#000000",	"#F3FAF1",	"#FFF5F7",	"#3A3A3A"},
			{"S-", "LayoutTitleColor",		 				"#000000",	"#513a24",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"S-", "LayoutSubtitleColor",	 				"#000000",	"#513a24",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"S-", "LayoutSubtitleBackgroundColor",  		"#e5e5e5",	"#dccbad",	"#252525",	"#E4F0DF",	"#F7E0E6",	"#424242"},
			{"S-", "LayoutItemNameColor",	 				"#000000",	"#513a24",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"S-", "LayoutItemDescriptionColor",	 		"#000000",	"#5a4129",	"#e0e0e0",	"#52685A",	"#6D4450",	"#EEEEEE"},
			{"S-", "LayoutItemBlockShadowColor",  			"#e0e0e0",	"#dccbad",	"#101010",	"#e0e0e0",	"#e0e0e0", "#101010"},
			{"S-", "LayoutItemSelectedBackgroundColor",		"#e0e0e0",	"#d0c0a4",	"#404040",	"#D7E8CF",	"#F1D4DC",	"#4A4A4A"},
			{"S-", "LayoutTabsIndicatorColor",				"PrimaryColor",	"PrimaryColor",	"#e0e0e0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"S-", "LayoutButtonColor",				 		"#e0e0e0",	"#d0c0a4",	"#404040",	"#DDEBD7",	"#F5DDE4", 	"#454545"},
			{"S-", "LayoutButtonTextColor",	 				"#000000",	"#513a24",	"#e0e0e0",	"#000000",	"#000000",	"#e0e0e0"},
			{"S-", "LayoutSearchTextColor",	 				"#000000",	"#513a24",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"S-", "LayoutSearchHintColor",	  				"#707070",	"#513a24",	"#a0a0a0",	"#5E7165",	"#785866",	"#C8C8C8"},
			{"S-", "LayoutSearchLineColor",	 				"PrimaryColor", 	"#513a24",	"#e0e0e0",	"PrimaryColor", "PrimaryColor",	"#e0e0e0"},
			{"S-", "LayoutPopupMenuColor",	 				"#ffffff", 	"#e9d8ba",	"#303030",  "#ffffff",  "#ffffff",  "#3A3A3A"},
			{"S-", "LayoutPopupMenuTextColor",	 			"#000000", 	"#513a24",	"#e0e0e0",  "#24382A",  "#4A2430",  "#EEEEEE"},
			{"SR", "ChapterButtonColor",	 				"#dddded",	"#D7CCC8",	"#303030",	"#DDEBD7",	"#F5DDE4", 	"#454545"},
			{"SR", "ChapterButtonTextColor",	 			"#000000",	"#000000",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "ChapterButtonIntroColor",				"#e5e5d8",	"#EFEBE9",	"#383838",	"#EDF6EA",	"#FBEAF0",	"#505050"},
			{"SR", "BookListDefaultColor",		 			"#e8e8e8",	"#ded4c1",	"#101010",	"#EDF6EA",	"#FBEAF0", "#505050"},
			{"SR", "BookButtonDefaultColor",				"#dddded",	"#D7CCC8",	"#202020",	"#DDEBD7",	"#F5DDE4",	"#454545"},
			{"SR", "BookButtonTextColor",	 				"#000000",	"#000000",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "ButtonSelectedColor",		 			"#cccccc",	"#BCAAA4",	"#101010",	"#DDEBD7",	"#F5DDE4",	"#454545"},
			{"SR", "DrawerBackgroundColor",	 				"#FFFFFF",	"#e9d8ba",	"#101010",  "#FAFDF8",	"#FFFAFB",	"#454545"},
			{"SR", "DrawerItemTextColor",	  				"#212121",	"#212121",	"#D0D0D0",  "#52685A",	"#6D4450",	"#EEEEEE"},
			{"SR", "DrawerItemIconColor",	 				"#757575",	"#757575",	"#C0C0C0",  "#5C6F60",	"#7D6570",	"#D0D0D0"},
			{"S-", "BottomNavigationBackgroundColor",		"#FFFFFF",	"#ECDDC4",	"#242424",	"#E4F0DF",	"#F7E0E6",	"#424242"},
			{"S-", "BottomNavigationItemIconColor", 		"#757575",	"#757575",	"#C0C0C0",	"#5C6F60",	"#7D6570",	"#D0D0D0"},
			{"S-", "BottomNavigationSelectedItemIconColor",	"#151515",	"#151515",	"#E0E0E0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"S-", "BottomNavigationItemTextColor", 		"#212121",	"#212121",	"#D0D0D0",	"#24382A",	"#4A2430",	"#D0D0D0"},
			{"S-", "BottomNavigationSelectedItemTextColor", "#151515",	"#151515",	"#E0E0E0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"SR", "SearchTextColor",		 				"#000000",	"#000000",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "SearchButtonColor",		 				"#505050",	"#505050",	"#505050",	"#4F7F5A",	"#A45A6A",	"#D0D0D0"},
			{"SR", "SearchButtonTextColor",		 			"#FFFFFF",	"#FFFFFF",	"#FFFFFF",	"#FFFFFF",	"#FFFFFF",	"#FFFFFF"},
			{"SR", "SearchProgressButtonColor",		 		"#a0a0a0",	"#a0a0a0",	"#a0a0a0",	"#a0a0a0",	"#a0a0a0",	"#D0D0D0"},
			{"SR", "SearchProgressButtonTextColor",		 	"#FFFFFF",	"#FFFFFF",	"#FFFFFF",	"#FFFFFF",	"#FFFFFF",	"#FFFFFF"},
			{"SR", "SearchResultSelectedBackgroundColor",	"#e0e0e0",	"#d0c0a4",	"#404040",	"#D7E8CF",	"#F1D4DC", "#606060"},
			{"SR", "SettingsTitleColor",		 			"#000000",	"#000000",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "SettingsSummaryColor",					"#606060",	"#606060",	"#b0b0b0",	"#5E7165",	"#785866",	"#C8C8C8"},
			{"SR", "SettingsSeparatorColor",	 			"#e0e0e0",	"#c9c2c0",	"#404040",	"#C8DCC1",	"#E3BEC8", "#666666"},
			{"S-", "HighlighterPenYellow",		 			"#FFFFCC",	"#FFFFCC",	"#FFFFCC",	"#FFFFCC",	"#FFFFCC", "#FFFFCC"},
			{"S-", "HighlighterPenGreen", 					"#D6FFEA",	"#D6FFEA",	"#D6FFEA",	"#D6FFEA",	"#D6FFEA", "#D6FFEA"},
			{"S-", "HighlighterPenBlue",	 				"#B8FBF9",	"#B8FBF9",	"#B8FBF9",	"#B8FBF9",	"#B8FBF9", "#B8FBF9"},
			{"S-", "HighlighterPenOrange",			 		"#FFE6BC",	"#FFE6BC",	"#FFE6BC",	"#FFE6BC",	"#FFE6BC", "#FFE6BC"},
			{"S-", "HighlighterPenPink",	 				"#FFD6FF",	"#FFD6FF",	"#FFD6FF",	"#FFD6FF",	"#FFD6FF", "#FFD6FF"},
			{"S-", "HighlighterPenTextColor", 				"#000000",	"#5a4129",	"#000000",	"#000000",	"#000000",	"#000000"},
			{"SR", "AudioBarColor",			 				"#ffffff", 	"#ECDDC4",	"#242424",	"#E4F0DF",	"#F7E0E6", "#424242"},
			{"SR", "AudioBarIconColor",		 				"#757575",	"#757575",	"#C0C0C0",	"#5C6F60",	"#7D6570",	"#D0D0D0"},
			{"SR", "AudioBarPlayIconColor",		 			"#757575",	"#757575",	"#C0C0C0",	"#5C6F60",	"#7D6570",	"#D0D0D0"},
			{"SR", "ToolbarShadowColor",	 				"#d0d0d0",	"#D0B294",	"#404040",	"#C8DCC1",	"#E3BEC8",	"#666666"},
			{"SR", "FeedBackgroundColor",		 			"#f4f4f4",	"#e9d8ba",	"#000000",	"#F3FAF1",	"#FFF5F7",	"#3A3A3A"},
			{"SR", "FeedItemBackgroundColor",			 	"#ffffff",	"#f4ebdc",	"#303030",	"#FAFDF8",	"#FFFAFB",	"#454545"},
			{"SR", "FeedItemBlockShadowColor",				"#e0e0e0",	"#8b816f",	"#101010",	"#e0e0e0",	"#e0e0e0",	"#101010"},
			{"SR", "FeedItemTouchColor",					"#eeeeee",	"#d1c2a7",	"#404040",	"#D7E8CF",	"#F1D4DC",	"#505050"},
			{"SR", "FeedButtonColor",	 					"#e0e0e0",	"#d0c0a4",	"#404040",	"#D7E8CF",	"#F1D4DC",	"#505050"},
			{"SR", "FeedButtonTextColor",	 				"#000000",	"#513a24",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "QuizAnswerBackgroundColor", 			"#dddded",	"#D7CCC8",	"#303030",	"#DDEBD7",	"#F5DDE4",	"#454545"},
			{"SR", "QuizAnswerHighlightBackgroundColor", 	"#d4d4ee",	"#D3C6C1",	"#202020",	"#C8DCC1",	"#E3BEC8",	"#5A5A5A"},
			{"SR", "QuizAnswerTextColor",		 			"#000000",	"#000000",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "QuizRightAnswerBackgroundColor",	 	"#008000",	"#008000",	"#008000",	"#008000",	"#008000", "#008000"},
			{"SR", "QuizRightAnswerTextColor",		 		"#ffffff",	"#ffffff",	"#ffffff",	"#ffffff",	"#ffffff", "#ffffff"},
			{"SR", "QuizWrongAnswerBackgroundColor",	 	"#c11b17",	"#c11b17",	"#c11b17",	"#c11b17",	"#c11b17", "#c11b17"},
			{"SR", "QuizWrongAnswerTextColor",		 		"#ffffff",	"#ffffff",	"#ffffff",	"#ffffff",	"#ffffff", "#ffffff"},
			{"SR", "VideoBackgroundColor",					"#e0e0e0",	"#e0e0e0",	"#303030",	"#EDF6EA",	"#FBEAF0",	"#454545"},
			{"S-", "TextSelectionBarColor",		 			"#ffffff", 	"#ECDDC4",	"#242424",	"#E4F0DF",	"#F7E0E6", "#424242"},
			{"S-", "TextSelectionBarIconColor",				"#616161",	"#616161",	"#C0C0C0",	"#5C6F60",	"#7D6570",	"#D0D0D0"},
			{"SR", "ContentsBackgroundColor",	 			"#f4f4f4",	"#e9d8ba",	"#000000",	"#F3FAF1",	"#FFF5F7",	"#3A3A3A"},
			{"SR", "ContentsItemBlockRefColor",	 			"#ffffff",	"#f2e9d8",	"#202020",	"#FAFDF8",	"#FFFAFB",	"#454545"},
			{"SR", "ContentsItemBlockScreenColor",			"#fdfdfd",	"#f2e9d8",	"#202020",	"#FAFDF8",	"#FFFAFB",	"#454545"},
			{"SR", "ContentsItemBlockShadowColor", 			"#e0e0e0",	"#e0e0e0",	"#101010",	"#e0e0e0",	"#e0e0e0", "#101010"},
			{"SR", "ContentsItemTouchColor",				"#eeeeee",	"#d1c2a7",	"#151515",	"#D7E8CF",	"#F1D4DC",	"#505050"},
			{"SR", "ContentsTitleColor",	 				"#000000",	"#513a24",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "ContentsSubtitleColor",		 			"#000000",	"#5a4129",	"#e0e0e0",	"#52685A",	"#6D4450",	"#EEEEEE"},
			{"SR", "ContentsReferenceColor",	 			"#000000",	"#5a4129",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "ContentsHeadingTitleColor",	 			"#000000",	"#5a4129",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "ContentsHeadingSubtitleColor",	 		"#000000",	"#5a4129",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "DownloadItemBackgroundColor",			"#ffffff",	"#ECDDC4",	"#202020",	"#FAFDF8",	"#FFFAFB",	"#454545"},
			{"SR", "DownloadSelectedBackgroundColor",		"#e0e0e0",	"#DCCBAD",	"#404040",	"#D7E8CF",	"#F1D4DC",	"#606060"},
			{"SR", "DownloadProgressBarColor",	 			"#3F51B5",	"#4E342E",	"#fefefe",	"#4F7F5A",	"#A45A6A",	"#D0D0D0"},
			{"SR", "DownloadProgressBackgroundColor",		"#f3f3f3",	"#f3f3f3",	"#303030",	"#CFE3C8",	"#EED0D8",	"#5A5A5A"},
			{"SR", "OnboardingBackgroundColor", 			"#ffffff",	"#ECDDC4",	"#202020",	"#FAFDF8",	"#FFFAFB",	"#454545"},
			{"SR", "OnboardingTitleColor", 					"#000000",	"#5a4129",	"#ffffff",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"SR", "OnboardingSubtitleColor", 				"#505050",	"#5a4129",	"#fefefe",	"#52685A",	"#6D4450",	"#EEEEEE"},
			{"SR", "OnboardingButtonColor", 				"#616161",	"#5a4129",	"#e0e0e0",	"#4F7F5A",	"#A45A6A",	"#D0D0D0"},
			{"SR", "OnboardingButtonTextColor", 			"#FFFFFF",	"#FFFFFF",	"#202020",	"#FFFFFF",	"#FFFFFF",	"#202020"},
			{"S-", "PlanBackgroundColor",		 			"#f0f0f0",	"#e9d8ba",	"#000000",	"#F3FAF1",	"#FFF5F7",	"#3A3A3A"},
			{"S-", "PlanButtonColor",	 					"#dddddd",	"#dcc09c",	"#303030",	"#DDEBD7",	"#F5DDE4",	"#454545"},
			{"S-", "PlanButtonTextColor",		 			"#000000",	"#000000",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"S-", "PlanTabsBackgroundColor",				"#e0e0e0",	"#e3cda7",	"#1a1a1a",	"#E4F0DF",	"#F7E0E6",	"#424242"},
			{"S-", "PlanTabsIndicatorColor",				"PrimaryColor",	"#513a24",	"#e0e0e0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"S-", "PlanTabsIconColor",						"PrimaryColor",	"#513a24",	"#e0e0e0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"S-", "PlanTabsTextColor",						"PrimaryColor",	"#513a24",	"#e0e0e0",	"#2F5D3C",	"#7F3D4B",	"#D0D0D0"},
			{"S-", "PlanDayUnselectedBackgroundColor",		"#e0e0e0",	"#e3cda7",	"#1a1a1a",	"#E4F0DF",	"#F7E0E6",	"#424242"},
			{"S-", "PlanDayEmptyBackgroundColor",			"#c0c0c0",	"#b48b6a",	"#101010",	"#c0c0c0",	"#c0c0c0",	"#101010"},
			{"S-", "PlanItemTouchColor",					"#e5e5e5",	"#e5e5e5",	"#151515",	"#e5e5e5",	"#e5e5e5",	"#151515"},
			{"S-", "PlanProgressBackgroundColor",			"#e0e0e0",	"#e3cda7",	"#252525",	"#D7E8CF",	"#F1D4DC",	"#505050"},
			{"S-", "PlanDateTimeBackgroundColor",			"#e0e0e0",	"#e3cda7",	"#1a1a1a",	"#E4F0DF",	"#F7E0E6",	"#424242"},
			{"S-", "ResourceConfigBackgroundColor",		 	"#f0f0f0",	"#e9d8ba",	"#000000",	"#F3FAF1",	"#FFF5F7",	"#3A3A3A"},
			{"S-", "ResourceBackgroundColor",		 		"#e6e6e6",	"#DECDB0",	"#202020",	"#EDF6EA",	"#FBEAF0",	"#454545"},
			{"S-", "ResourceButtonBackgroundColor",		 	"#e6e6e6",	"#F0E4C8",	"#202020",	"#EDF6EA",	"#FBEAF0",	"#454545"},
			{"S-", "ResourceButtonTextColor",				"#2A2A2A",	"#5a4129",	"#ffffff",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"S-", "ResourceButtonHoverColor",				"#dadada",	"#E9DAB8",	"#202020",	"#EDF6EA",	"#FBEAF0",	"#454545"},
			{"S-", "VerseByVerseColor1",				 	"#000080",	"#000080",	"#e0ffff",	"#000080",	"#000080", "#e0ffff"},
			{"S-", "VerseByVerseColor2",					"#8b008b",	"#8b008b",	"#ffb6c1",	"#8b008b",	"#8b008b", "#ffb6c1"},
			{"S-", "AssistantBackgroundColor",		 		"#f0f0f0", 	"#e9d8ba",	"#000000",	"#F3FAF1",	"#FFF5F7",	"#3A3A3A"},
			{"S-", "AssistantButtonColor",			 		"#dddddd", 	"#dcc09c",	"#303030",	"#DDEBD7",	"#F5DDE4",	"#454545"},
			{"S-", "AssistantButtonTextColor",		 		"#000000", 	"#000000",	"#e0e0e0",	"#24382A",	"#4A2430",	"#EEEEEE"},
			{"S-", "AssistantChatQuestionColor",	 		"#eeeeee", 	"#F4E8D0",	"#303030",	"#E4F0DF",	"#F7E0E6",	"#505050"},
			{"S-", "AssistantHintTextColor",				"#707070",	"#8A6A4E",	"#B8B8B8",	"#7B8F82",	"#9A7886",	"#D8D8D8"},
			{"S-", "AssistantTaskColor1",					"#000000",	"#000000",	"#000000",	"#000000",	"#000000", "#000000"},
			{"S-", "AssistantTaskColor2",					"#000000",	"#000000",	"#000000",	"#000000",	"#000000", "#000000"},
			{"S-", "AssistantTaskColor3",					"#000000",	"#000000",	"#000000",	"#000000",	"#000000", "#000000"},
			{"S-", "AssistantTaskColor4",					"#000000",	"#000000",	"#000000",	"#000000",	"#000000", "#000000"},
			{"S-", "AssistantTaskBackgroundColor1",			"#D7E8FA",	"#D7E8FA",	"#D7E8FA",	"#D7E8FA",	"#D7E8FA",	"#D7E8FA"},
			{"S-", "AssistantTaskBackgroundColor2",			"#E3F4E1",	"#E3F4E1",	"#E3F4E1",	"#E3F4E1",	"#E3F4E1",	"#E3F4E1"},
			{"S-", "AssistantTaskBackgroundColor3",			"#FADDE1",	"#FADDE1",	"#FADDE1",	"#FADDE1",	"#FADDE1",	"#FADDE1"},
			{"S-", "AssistantTaskBackgroundColor4",			"#FFF9C4",	"#FFF9C4",	"#FFF9C4",	"#FFF9C4",	"#FFF9C4",	"#FFF9C4"},
			{"SR", "CustomColor1",			"#FF0000",	"#FF0000",	"#FF0000",  "#FF0000",  "#FF0000",		"#FF0000"},
			{"SR", "CustomColor2",			"#00FF00",	"#00FF00",	"#00FF00",  "#00FF00",  "#00FF00",		"#00FF00"},
			{"SR", "CustomColor3",			"#0000FF",	"#0000FF",	"#0000FF",  "#0000FF",  "#0000FF",		"#0000FF"},
			{"SR", "CustomColor4",			"#00FFFF",	"#00FFFF",	"#00FFFF",  "#00FFFF",  "#00FFFF",		"#00FFFF"},
			{"SR", "CustomColor5",			"#FFFF00",	"#FFFF00",	"#FFFF00",  "#FFFF00",  "#FFFF00",		"#FFFF00"},
	};

	/**
	 * getShadeColor picks a row by position, using i % 10, and never reads column 0, which only
	 * mirrors that position. Column 1 is text parsed as an integer level for light themes, and
	 * column 2 is returned directly for dark themes other than Charcoal. Example: i = 23 selects
	 * row 3, so a dark theme gets "#181818" and a light theme passes level 175.
	 */
	public static final String[][] shadeTable = {
			// columns: index, shade level used for light themes, shade color used for dark themes
			{"0", "150",	"#151515"},
			{"1", "80",		"#303030"},
			{"2", "125",	"#252525"},
			{"3", "175", 	"#181818"},
			{"4", "100",	"#292929"},
			{"5", "75",		"#101010"},
			{"6", "120", 	"#303030"},
			{"7", "90",		"#212121"},
			{"8", "140", 	"#151515"},
			{"9", "100", 	"#282828"},
	};

	/**
	 * Step 1 must run before step 2, because step 2 overwrites Normal values that step 1 writes;
	 * in the reverse order the table values would replace the theme-derived ones. An entry whose
	 * color name already exists in fonts is reused, so running the method again overwrites each
	 * preset's value instead of adding duplicates.
	 */
	public static void applyTheme(ReaderSettings settings, LanguageList fonts) {
		//1.0 default colors for each theme preset
		String currentTheme;
		// When settings.notRabMode is true, only rows whose flag cell contains "S" are kept;
		// otherwise only rows containing "R" are kept. An "S-" row such as VerseNumberColor is
		// therefore written only when notRabMode is true, while "SR" rows are written in both
		// modes.
		for (String[] colors:colorTable) {
			//1.1 skip this color if not for current app type ("S" or "R" flag)
			if ((!settings.notRabMode && colors[0].contains("R")) || 
				 (settings.notRabMode &&  colors[0].contains("S"))) {
				//1.2 find or add the entry for this color
				KeyValueList language = fonts.findLanguage(colors[1]);		// colors[1] is the color name, e.g. "PrimaryColor"
	        	// A null result means fonts has no entry with this color name yet. The entry
	        	// returned by addLanguage is used directly, so the puts below land in the new
	        	// entry.
	        	if (language == null) {
	        		language = fonts.addLanguage(colors[1]);
	        	}
	        	//1.3 set the value of this color for each theme preset; unknown presets get the Normal value
	        	for (NamedFlag flag:(List<NamedFlag>) settings.presets) {
	        		// One value is written for each preset in settings.presets, in list order. The
	        		// cast assumes the list holds NamedFlag objects; any other element type fails
	        		// at this loop. Example: with presets Normal, Dark and Custom, the
	        		// PrimaryColor row gives "#3F51B5", "#181818" and, through default, "#3F51B5"
	        		// again.
	        		currentTheme = flag.name;
	        		// A preset whose name is null would make this string switch throw
	        		// NullPointerException.
	        		switch (currentTheme) {
	        			case "Normal":
	        				language.put(currentTheme, colors[2]);
	        				break;
	        			// Dark reads column 4 and Sepia reads column 3, so the case order here
	        			// differs from the table's column order; each case must keep its own
	        			// index.
	        			case "Dark":
	        				language.put(currentTheme, colors[4]);
	        				break;
	        			case "Sepia":
	        				language.put(currentTheme, colors[3]);
	        				break;
	        			case "Sage":
	        				language.put(currentTheme, colors[5]);
	        				break;
	        			case "Rose":
	        				language.put(currentTheme, colors[6]);
	        				break;
	        			case "Charcoal":
	        				language.put(currentTheme, colors[7]);
	        				break;
	        			default:
	        				language.put(currentTheme, colors[2]);
	        				break;
	        		}
	        	}
			}
		}

	    //2.0  build the list of color themes
	    ArrayList themeSets = new ArrayList();

	    // The bound is fixed at 29, so COLOR_THEMES must hold at least 29 rows of at least six
	    // cells each, or the array access throws. Rows past index 28 are never offered.
	    for (int index = 0; index < 29; index++) {
			String[] theme = COLOR_THEMES[index];
			String bkps = theme[0];
			// Each FontDescriptor serves only as a six-field record here. family holds the theme
			// name that is matched against searchText. style holds the base color family handed to
			// resolveColor. weight holds the main shade level. path holds the shade used for
			// color900. fileName holds the AccentColor value, and fullName holds the ControlColor
			// value.
			FontDescriptor fontInfo = new FontDescriptor();
			fontInfo.family = bkps;
			LanguageList language = new LanguageList(1);
			// The descriptor is added before its fields are set; because the list holds the
			// reference, the assignments below still show through themeSets.
			themeSets.add(fontInfo);
			
			//2.1 copy the remaining theme columns
			fontInfo.style  = theme[1];
			fontInfo.weight = theme[2];
			fontInfo.path = theme[3];
			fontInfo.fileName = theme[4];
			fontInfo.fullName = theme[5];
		}

		//2.2 find the selected color theme and override the Normal values derived from it
		String themeName = settings.searchText; // selected color theme name
	    FontDescriptor color500 = null;
	    // Linear search in which the first descriptor whose family equals themeName wins. A null
	    // or unmatched searchText leaves color500 null, so the Normal values from step 1 stay as
	    // written.
	    for (int index = 0; index < themeSets.size(); index++) {
	    	FontDescriptor set = (FontDescriptor) themeSets.get(index);
	    	// family comes straight from COLOR_THEMES column 0, so a null cell there would throw
	    	// at this call.
	    	if (set.family.equals(themeName)) {
	    		color500 = set;
	    		break;
			}
		}

	    if (color500 != null) {
	    	String bkps = color500.family;
	    	String theme = color500.style;
	    	// primary is the value Clock.h returns for the base family and the main shade level.
	    	// It is written to both PrimaryColor and DownloadProgressBarColor.
	    	String primary = Clock.h(theme, color500.weight);
	    	int sat = StringUtils.parseDigitsInt(color500.weight);
				// shade offset used for PrimaryDarkColor
	    	int diff = sat < 1000 ? 200 : 100;
	    	// For White and Amber, several selected-state colors below become the ControlColor
	    	// reference. Together with Black, these two themes also swap the light shades for
	    	// greys.
	    	boolean useLightControlColor = bkps.equals("White") || bkps.equals("Amber");
	    	// The dark shades come from the theme's path column and the fixed level 700, each
	    	// paired with "#000000" as the last argument. The lighter shades below pass
	    	// progressively lighter greys.
	    	String color900 = ThemeUtils.resolveColor(theme, color500.path, "#000000");
	    	String color700 = ThemeUtils.resolveColor(theme,  "700", "#000000");
	    	// The shade text is built from the parsed level plus diff, so the weight column must
	    	// parse to a number for this shade to be meaningful.
	    	String color500a = ThemeUtils.resolveColor(theme,  Integer.toString(sat + diff), "#000000");

	    	// All five light shades are computed before the grey swap further down. Only color200,
	    	// color100 and color75 are replaced there; color300 and color50 always keep the
	    	// theme's own shades.
	    	String color300 = ThemeUtils.resolveColor(theme, "300", "#c0c0c0");
	    	String color200 = ThemeUtils.resolveColor(theme, "200", "#d0d0d0");
	    	String color100 = ThemeUtils.resolveColor(theme, "100", "#e0e0e0");
	    	String color75  = ThemeUtils.resolveColor(theme,  "75", "#f0f0f0");
	    	String color50  = ThemeUtils.resolveColor(theme,  "50", "#f5f5f5");

	    	// From here on only the Normal preset is rewritten, apart from Dark for LinkColor and
	    	// VerseNumberColor. Sepia, Sage, Rose, Charcoal and any other presets keep their
	    	// colorTable values.
	    	putValueIn(fonts, "PrimaryColor", "Normal", primary);
	    	putValueIn(fonts, "PrimaryDarkColor", "Normal", color500a);
	    	// AccentColor and ControlColor take the theme's fileName and fullName columns as
	    	// given, without going through resolveColor.
	    	putValueIn(fonts, "AccentColor", "Normal", color500.fileName);
	    	putValueIn(fonts, "ControlColor", "Normal", color500.fullName);
	    	putValueIn(fonts, "TitlesColor", 			"Normal", color900);
	    	putValueIn(fonts, "ContentsTitleColor",		        "Normal", color900);
	    	putValueIn(fonts, "LinkColor", 				"Normal", color900);
	    	// Dark receives color100 before any grey swap, so for Black, White and Amber it is
	    	// still the theme's own 100 shade.
	    	putValueIn(fonts, "LinkColor", 				"Dark", color100);
	    	putValueIn(fonts, "LayoutTitleColor",		        "Normal", color900);
	    	// This check looks in settings.fontRegistry rather than in fonts, so the verse number
	    	// overrides depend on that registry holding a VerseNumberColor entry.
	    	if (settings.fontRegistry.findLanguage("VerseNumberColor") != null) {
	    		putValueIn(fonts, "VerseNumberColor",		        "Normal", color700);
	    		putValueIn(fonts, "VerseNumberColor",		        "Dark", color100);
			}

	    	// The swap must stay between the two groups of writes. Writes above it, including
	    	// LinkColor Dark, use the theme's shades, while ChapterButtonColor,
	    	// ButtonSelectedColor and the other users of color200, color100 and color75 below get
	    	// the Grey shades.
	    	if (bkps.equals("Black") || useLightControlColor) {
	    		color200 = ThemeUtils.resolveColor("Grey", "400", "#d0d0d0");
	    		color100 = ThemeUtils.resolveColor("Grey", "350", "#e0e0e0");
	    		color75  = ThemeUtils.resolveColor("Grey", "320", "#f0f0f0");
	    	}
	    	// resolved holds the variable name "ControlColor" or "PrimaryColor" as text, not a hex
	    	// value, in the same way colorTable refers to other variables.
	    	String resolved = useLightControlColor ? "ControlColor" : "PrimaryColor";
	    	putValueIn(fonts, "BottomNavigationSelectedItemIconColor", "Normal", resolved);
	    	putValueIn(fonts, "BottomNavigationSelectedItemTextColor", "Normal", resolved);
	    	resolved = useLightControlColor ? "ControlColor" : "PrimaryColor";
	    	putValueIn(fonts, "DialogButtonColor",          "Normal", resolved);
    		putValueIn(fonts, "BookTabsIconColor",			"Normal", resolved);
    		putValueIn(fonts, "BookTabsTextColor", 			"Normal", resolved);
    		putValueIn(fonts, "BookTabsIndicatorColor", 	"Normal", resolved);
    		putValueIn(fonts, "LayoutTabsIndicatorColor", 	"Normal", resolved);
    		putValueIn(fonts, "PlanTabsIconColor", 			"Normal", resolved);
    		putValueIn(fonts, "PlanTabsTextColor", 			"Normal", resolved);
    		putValueIn(fonts, "PlanTabsIndicatorColor", 	"Normal", resolved);

	    	// Here the non-light case writes the hex shade color300 rather than a variable name.
	    	resolved = useLightControlColor ? "ControlColor" : color300;
	    	putValueIn(fonts, "SliderProgressColor", "Normal", resolved);
	    	// Example: for Black, ChapterButtonColor gets the Grey 350 shade instead of the
	    	// theme's 100 shade, because color100 was replaced above.
	    	putValueIn(fonts, "ChapterButtonColor", 		"Normal", color100);
	    	putValueIn(fonts, "BookButtonDefaultColor",	"Normal", color100);
	    	putValueIn(fonts, "ChapterButtonIntroColor", 	"Normal", color75);
	    	putValueIn(fonts, "ResourceBackgroundColor", 	"Normal", color50);
	    	putValueIn(fonts, "ResourceButtonBackgroundColor", "Normal", color50);
	    	putValueIn(fonts, "ResourceButtonTextColor", 	"Normal", color900);
	    	putValueIn(fonts, "ResourceButtonHoverColor", 	"Normal", color100);

	    	// For Black, White and Amber, color200 is the Grey 400 shade; for other themes it is
	    	// the theme's 200 shade.
	    	putValueIn(fonts, "ButtonSelectedColor", 		"Normal", color200);
	    	putValueIn(fonts, "DownloadProgressBarColor",	"Normal", primary);
	    	// A single shade, color100 after any swap, is shared by the four selection and button
	    	// backgrounds below.
	    	resolved = color100;
	    	putValueIn(fonts, "LayoutItemSelectedBackgroundColor", "Normal", resolved);
	    	putValueIn(fonts, "SearchResultSelectedBackgroundColor", "Normal", resolved);
	    	putValueIn(fonts, "PlanButtonColor", 			"Normal", resolved);
	    	putValueIn(fonts, "QuizAnswerBackgroundColor", 		"Normal", resolved);
	    	// color300 is never swapped, so this highlight keeps the theme's own hue even for
	    	// Black, White and Amber.
	    	putValueIn(fonts, "QuizAnswerHighlightBackgroundColor", "Normal", color300);
	    	putValueIn(fonts, "BlockBackgroundColor1", 		"Normal", color75);
	    	putValueIn(fonts, "AssistantButtonColor", 		"Normal", color100);
	    	putValueIn(fonts, "AssistantChatQuestionColor", 		"Normal", color75);
		}
	}

	/**
	 * Returns a color string for button index i under preset theme, where bkps is the selected
	 * color theme name. i must not be negative, since a negative remainder would index outside
	 * both arrays. theme must not be null. bkps must not be null when the preset is light and is
	 * not Sepia, Sage or Rose.
	 */
	public static String getShadeColor(int i, String bkps, String theme) {
		//1. select the shade row
		int tone = i % 10;
		String clr = "#dddded";  //default  - same as preset chapter buttons

		//2. dark themes use fixed shades, light themes derive them from a base color
		boolean dark = isDarkTheme(theme);

		// Charcoal uses its own ten greys; every other dark preset shares shadeTable column 2.
		if (dark) {
			if (theme.equals("Charcoal")) {
				// Example: i = 7 under Charcoal gives "#4A4A4A", while any other dark preset gives
				// shadeTable[7][2], "#212121".
				String[] bases = {"#454545", "#5A5A5A", "#505050", "#606060", "#4C4C4C", "#555555", "#626262", "#4A4A4A", "#5C5C5C", "#525252"};
				clr = bases[tone];
			} else {
				clr = shadeTable[tone][2];  // dark shade column
			}
		} else {
			// pick the base color family for the light theme
			String col2;
			String baseColor = "";
			// The preset is checked before bkps, so Sepia, Sage and Rose use fixed families
			// whatever color theme is selected. Only other light presets look at bkps.
			if (theme.equals("Sepia")) {
				baseColor = "Brown";
			} else if (theme.equals("Sage")) {
				baseColor = "Light Green";
			} else if (theme.equals("Rose")) {
				baseColor = "Pink";
			} else if (bkps.equals("White") || bkps.equals("Black")) {
				baseColor = "Grey";
			} else {
				// Same fixed bound of 29 as in applyTheme. The loop has no break, so if several
				// rows share a name, the last one wins; an unmatched bkps leaves baseColor empty.
				for (int index = 0; index < 29; index++) {
					String[] theme2 = COLOR_THEMES[index];
					if (bkps.equals(theme2[0])) {
						baseColor = theme2[1];
					}
				}
			}
			// derive the shade from the base color and the shade level
			if (StringUtils.isNotBlank(baseColor)) {
				// Example: i = 3 under Sepia passes level 175 and "Brown" to Clock.g.
				col2 = Clock.g(StringUtils.parseDigitsInt(shadeTable[tone][1]), baseColor);
			} else {
				col2 = null;
			}
			// Either a missing base family or a blank Clock.g result falls back to "#dddded",
			// which is the Normal ChapterButtonColor value in colorTable.
			if (StringUtils.isBlank(col2)) {
				col2 = "#dddded";
			}
			clr = col2;
		}
		// clr has been assigned on both the dark and the light branch by this point.
		return clr;
	}
}
