package chat;

import answer.chat.FragmentFaceAnswer;

/**
 * Face panel for the chat and comment screens. Same as FragmentFaceAnswer: faces and deletes go
 * to the delegate registered with MainApplication.setHiChat.
 */
public class FragmentFace extends FragmentFaceAnswer {
}
