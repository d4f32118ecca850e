/*
 * Parses one thumbnail cue from WebVTT bytes into an STRThumbnailCue.Builder. The public parseCue
 * accepts either a "start --> end" header line or a cue id line followed by such a header, and the
 * private overload then reads both timestamps and joins the following non-empty lines into the cue
 * text. parseCueText splits that text at the first '#': the part before it becomes the file name,
 * and the value of the first key=value argument after it goes to setCrwhi. One StringBuilder is
 * reused across calls.
 */
package jp.melrovio.streaksplayer.thumbnail;

import android.text.TextUtils;

import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melrovio.streaksplayer.model.STRThumbnailCue;

public final class STRThumbnailvttCueParser {
  private static final char CHAR_HASH = '#';
  /**
   * Groups 1 and 2 hold the start and end timestamps; whatever follows them in group 3 is not
   * used.
   */
  public static final Pattern CUE_HEADER_PATTERN = Pattern
          .compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$");
  /**
   * The reluctant key stops at the first '=', so "a=1,2" gives group 1 "a" and group 2 "1,2".
   */
  public static final Pattern ARGUMENT_PATTERN = Pattern.compile("(\\S+?)=(\\S+)");
  private final StringBuilder textBuilder;
  private static final String TAG = STRThumbnailvttCueParser.class.getName();

  /** Constructor for the CueParser. */
  public STRThumbnailvttCueParser() {

    textBuilder = new StringBuilder();
  }

  public boolean parseCue(ParsableByteArray webvttData, STRThumbnailCue.Builder builder) {
    // A null line means the data has ended, so no cue is parsed.
    String firstLine = webvttData.readLine();
    if (firstLine == null)
      return false;

    Matcher cueHeaderMatcher = CUE_HEADER_PATTERN.matcher(firstLine);
    if (cueHeaderMatcher.matches()) {
      return parseCue(null, cueHeaderMatcher, webvttData, builder, textBuilder);
    }

    // The first line may be a cue id followed by the header line
    String secondLine = webvttData.readLine();

    if (secondLine == null)
      return false;
    cueHeaderMatcher = CUE_HEADER_PATTERN.matcher(secondLine);
    if (cueHeaderMatcher.matches()) {
      return parseCue(firstLine.trim(), cueHeaderMatcher, webvttData, builder, textBuilder);
    }

    // When neither line is a header, false is returned even though both lines have been consumed.
    return false;
  }

  private static boolean parseCue(String id, Matcher cueHeaderMatcher, ParsableByteArray webvttInput,
                                  STRThumbnailCue.Builder builder, StringBuilder textBuilder) {

    try {
      // Parse the cue start and end times.
      builder.setStartTime(WebvttParserUtil.parseTimestampUs(cueHeaderMatcher.group(1)))
              .setEndTime(WebvttParserUtil.parseTimestampUs(cueHeaderMatcher.group(2)));
    } catch (NumberFormatException e) {
      // If a timestamp cannot be parsed, false is returned with the input left just after the
      // header line.
      return false;
    }


    // Parse the cue text.
    textBuilder.setLength(0);
    String line;
    // Text ends at the first empty line or at the end of the data; each line is trimmed and the
    // lines are joined with "\n".
    while (!TextUtils.isEmpty((line = webvttInput.readLine()))) {
      if (textBuilder.length() > 0) {
        textBuilder.append("\n");
      }
      textBuilder.append(line.trim());
    }
    parseCueText(textBuilder.toString(), builder);

    return true;
  }

  static void parseCueText(String fullCueText, STRThumbnailCue.Builder output) {
    int length = fullCueText.length();
    int hashCharIndex = fullCueText.indexOf(CHAR_HASH);
    if (hashCharIndex < 0) {
      output.setFileName(fullCueText);
      return;
    }

    String fileName = fullCueText.substring(0, hashCharIndex);
    output.setFileName(fileName);
    // Arguments are parsed only when '#' is not the last character: "img.jpg#a=1" has '#' at 7,
    // which is less than 10, while for "img.jpg#" 7 is not less than 7, so only the name is set.
    if (hashCharIndex < --length) {
      String arguments = fullCueText.substring(++hashCharIndex);
      Matcher matcher = ARGUMENT_PATTERN.matcher(arguments);
      // Only the first matching argument is used, and only its value is passed on.
      if (matcher.find()) {
        output.setCrwhi(matcher.group(2));
      }
    }
  }
}
