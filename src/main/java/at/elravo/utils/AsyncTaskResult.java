package at.elravo.utils;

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

	public Throwable getError() {
		return error;
	}

	/**
	 * True whenever no error was set, even if the result is null.
	 */
	public boolean success() {
		return error == null;
	}
}
