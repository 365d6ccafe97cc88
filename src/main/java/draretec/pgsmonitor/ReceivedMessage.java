/*
 * Carries one received frame's text and, for a PUTFILE payload, the saved file's name.
 */
package draretec.pgsmonitor;

final class ReceivedMessage {

	final TcpConnection owner;

	public String message;
	public String fileName;

	public ReceivedMessage(final TcpConnection _owner, final String _message,final String _fileName)
	{
		owner = _owner;
		message = _message;
		fileName = _fileName;
	}
};
