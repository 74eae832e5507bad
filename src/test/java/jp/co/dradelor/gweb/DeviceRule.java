package jp.co.dradelor.gweb;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.CompanyServerStub;

/** A phone on the demo-mode server stand-in, with a temporary folder; one per test. */
public class DeviceRule extends ExternalResource
{
	public final TemporaryFolder temp = new TemporaryFolder();
	public CompanyServerStub server;

	@Override
	protected void before() throws Throwable
	{
		temp.create();
		server = new CompanyServerStub(temp.newFolder("server"));
		AppTestSupport.prepareDevice(server.url());
	}

	@Override
	protected void after()
	{
		server.close();
		temp.delete();
	}

	public File folder(String name) throws Exception
	{
		return temp.newFolder(name);
	}

	/** the last request the server stand-in received */
	public CompanyServerStub.Request lastRequest()
	{
		return server.requests().get(server.requests().size() - 1);
	}
}
