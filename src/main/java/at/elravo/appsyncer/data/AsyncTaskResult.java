package at.elravo.appsyncer.data;

public class AsyncTaskResult<Result> {
	private Result result;
	private Throwable error;

	public AsyncTaskResult(Result result) {
		this.result = result;
	}

	public AsyncTaskResult(Throwable error) {
		this.error = error;
	}

	public Result getResult() {
		return result;
	}

	public Throwable getException() {
		return error;
	}

	/**
	 * False whenever no error was set, even if the result is null.
	 */
	public boolean hasException() {
		return error != null;
	}
}
