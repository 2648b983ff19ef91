package chat;

import answer.chat.FragmentGifGridAnswer;

/**
 * GIF face grid for the chat and comment screens. Same as FragmentGifGridAnswer: call setGifKey
 * before it is shown; picks go to the delegate registered with MainApplication.setgifActivity.
 */
public class FragmentGifGrid extends FragmentGifGridAnswer {
}
