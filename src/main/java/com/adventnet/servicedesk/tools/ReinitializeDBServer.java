/*
 * Reinitializes the application database from the console after a yes/no prompt, and resets the
 * files that depend on its data. After the prompt, main runs reinit, which deletes the LuceneIndex
 * folders, calls ReinitializeDB.main, rewrites ZRMEModulesCopy.xml as an empty "modules" document,
 * copies the reference database_sql_queries.xml into uploadtool/conf, and strips isbundled="no"
 * elements from every file in app_relationships. All paths hang off serverHome, which comes from
 * the server.home property or, failing that, from one level above the user directory. A secondary
 * server behind a configured load balancer refuses to run.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ReinitializeDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.manageengine.servicedesk.security.VulnerabilityUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state besides the separator, and main creates a fresh instance for each confirmed run.
 */
public class ReinitializeDBServer {

    /**
     * Same value as File.separator, which some methods below use directly.
     */
    private String separator =  File.separator;

    /**
     * Entry point to reinitialize the database. Asks for a confirmation first
     * and refuses to run on a secondary app server when the load balancer is configured.
     */
    public static void main(String[] args) throws Exception {
    	// Both flags are read from file; when the load balancer is not enabled, the tool runs on
    	// any server.
    	if(AELoadbalancerUtil.getInstance().isEnabledFromFile() && !AELoadbalancerUtil.getInstance().isPrimaryFromFile()){
    		ConsoleOut.println("********************** Load Balancer Configured *****************************");
            ConsoleOut.println("*       reinitializeDB operation restricted in secondary app server         *");
            ConsoleOut.println("*       Perform this reinitializeDB in primary app server                   *");
            ConsoleOut.println("*****************************************************************************");
    	}else{
    		// Declared outside the loop so the finally block can close it after the prompt ends.
    		DataInputStream in = null;
            try {
                Boolean bolYN = true;
                // The prompt repeats until the answer is y, yes, n or no, ignoring case and
                // surrounding spaces; any other reply asks again. The end of input stops it and
                // changes nothing.
                while (bolYN) {
                    ConsoleOut.println("NOTE: This action will permanently remove all data from the database, including module and admin data. The data cannot be recovered.\n\n" + " Do you Want to Reinitialize the Database [Y/N or Yes/No]:");
                    try {
                        in = new DataInputStream(System.in);
                        String strYN = in.readLine();
                        if (strYN == null) {
                            break;
                        }
                        if (strYN.trim().equalsIgnoreCase("y") || strYN.trim().equalsIgnoreCase("yes")) {
                            // The arguments reach ReinitializeDB.main unchanged.
                            new ReinitializeDBServer().reinit(args);
                            bolYN = false;
                        } else if (strYN.trim().equalsIgnoreCase("n") || strYN.trim().equalsIgnoreCase("no")) {
                            bolYN = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
            	in.close();
            }
    	}
    }

    private void reinit(String args[]) throws Exception {

        // For example, a user directory of /opt/app/bin with no property set gives /opt/app/bin/..
        String serverHome = System.getProperty("server.home");
        if (serverHome == null) {
            serverHome = ResourcesUtil.getUserDir() + separator + "..";
        }
        // With the load balancer on, each index sits under an attachment path stored in
        // GLOBALCONFIG, so every returned PARAMVALUE plus LuceneIndex is deleted. This read
        // happens before ReinitializeDB.main, so it sees the data as it was before the reset.
        if(AELoadbalancerUtil.getInstance().isEnabledFromFile()){
        	String dbServer = ConnectionUtil.getActiveDBServer();
        	try(Connection con = ConnectionUtil.getConnection(dbServer);
           		Statement stmt = con.createStatement();
           		ResultSet rs = stmt.executeQuery("SELECT PARAMVALUE FROM GLOBALCONFIG WHERE CATEGORY='FileAttachment' AND PARAMETER='Attachment_Path'");){
           		if(rs.isBeforeFirst()){
           			while(rs.next()){
           				File indexFolder = new File(rs.getString("PARAMVALUE")+separator+"LuceneIndex");
           				deleteThisFolder(indexFolder);
           			}
           		}
           	}	
        }else{
        	// Without the load balancer, only serverHome/LuceneIndex is removed.
        	File indexFolder = new File(serverHome+separator+"LuceneIndex");
            deleteThisFolder(indexFolder);
        }
        
        // Runs only after the index folders are gone; if it throws, none of the file resets below
        // happen.
        ReinitializeDB.main(args);

		// A failure here throws and skips both the copy and the app_relationships cleanup.
		removingEntriesInZRMEModules_Copyfile(serverHome);

		/*copy the database_sql_queries from reference to uploadtool conf; paths are relative to serverHome*/
		String source = File.separator+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+
				"reference"+File.separator+"database_sql_queries.xml";

		String dest = File.separator+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+
				"uploadtool"+File.separator+"conf"+File.separator+"database_sql_queries.xml";

		// Both relative paths start with a separator, so they join serverHome directly, e.g.
		// serverHome/zreports/<helpdesk>/reference/database_sql_queries.xml.
		copyZRMEModulesReferenceXMlFile(serverHome,source,dest);

        //remove all the dynamic entries in app relationship xml's in the /app_relationships folder
        try {
            String apprelationShipPath = serverHome + separator + "app_relationships";
            File appRelationshipDir = new File(apprelationShipPath);
            // Every entry is parsed as XML. Because the try wraps the whole loop, an exception on
            // one file skips all later files, and since it is only printed, reinit still returns
            // normally.
            for (final File fileEntry : appRelationshipDir.listFiles()) {
                File inputFile = new File(apprelationShipPath+separator+fileEntry.getName());
                DocumentBuilderFactory dbFactory
                        = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = VulnerabilityUtil.getInstance().applyXXEFix(dbFactory);
                Document doc = dBuilder.parse(inputFile);
                Element nodeEle = doc.getDocumentElement();
                NodeList nodes = nodeEle.getChildNodes();
                // Only the root's descendants are examined, so the root element itself always
                // stays.
                removeDynamicEntriesInXML(nodes, nodeEle);
                // writing the updated xml files
                convertDocument2XML(doc, apprelationShipPath + separator + fileEntry.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        
    /**
	 * Deletes ZRMEModulesCopy.xml in the reference folder and writes it again
	 * as an empty document with a single "modules" root element.
	 */

	void removingEntriesInZRMEModules_Copyfile(String serverHome) throws Exception
	{
		File f =null;
		try 
		{
			String path = serverHome+File.separator+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+
					"reference" + File.separator+"ZRMEModulesCopy.xml";
			// If the file exists but cannot be deleted, the condition is false and nothing is
			// written, without an error.
			f = new File(path);
			//check whether if file exists and delete
			if( f.delete() || !f.exists())
			{

				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

				//create an empty document
				Document doc = docBuilder.newDocument();
				Element rootElement = doc.createElement("modules");
				doc.appendChild(rootElement);

				//create a transformer
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				// Written with the transformer's default output settings, unlike
				// convertDocument2XML.
				StreamResult result = new StreamResult(new File(path));
				transformer.transform(source, result);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// The original exception is only printed; the caller sees this generic message.
			throw new Exception("Excpetion in making emtpy file in ZRMEmodules_copy.xml");
		}

	}

	/**
	 * Copies serverHome+source over serverHome+dest when the source exists, and does nothing
	 * otherwise. FileOutputStream creates or truncates the destination.
	 */
	public void copyZRMEModulesReferenceXMlFile(String serverHome, String source, String dest) throws Exception {
		//check the existence of file
		File backupFile = new File(serverHome+source);
		if(backupFile.exists()) {
			FileChannel fileDest = new FileOutputStream(serverHome+dest).getChannel();
			FileChannel fileSource = new FileInputStream(serverHome+source).getChannel();
			try {
				// Copies from position 0 up to the source's size, as measured when the copy
				// starts.
				fileDest.transferFrom(fileSource,0,fileSource.size());
			}catch(Exception e){
				e.printStackTrace();
				throw new Exception("Exception in copying the file "+ source +" to "+dest);
			}finally {
				// Both channels are closed whether or not the transfer failed.
				fileDest.close();
				fileSource.close();
			}
		}
	}

    // remove the entries marked isbundled="no" from the xml's
    private void removeDynamicEntriesInXML(NodeList nodeList, Element moduleElement) {
        // Walks the live child list; text, comment and other non-element nodes are passed over.
        for (int nodeindex = 0; nodeindex < nodeList.getLength(); nodeindex++) {
            if (nodeList.item(nodeindex).getNodeType() == Node.ELEMENT_NODE) {
                //get one module node from module element
                Element innerEle = (Element) (nodeList.item(nodeindex));
                // getAttribute returns an empty string when the attribute is missing, so only an
                // exact, lower-case "no" is removed; "No" or no attribute keeps the element.
                if ("no".equals(innerEle.getAttribute("isbundled"))) {
                    // Removing a node shifts the live NodeList, so the next sibling moves to this
                    // index, which is checked again.
                    innerEle.getParentNode().removeChild(innerEle);                    
                    nodeindex--;
                    if (innerEle.getNextSibling() != null) {
                        removeDynamicEntriesInXML((NodeList) (innerEle.getNextSibling()), moduleElement);
                    }
                } else {
                    // Kept elements are searched recursively, so dynamic entries are removed at
                    // any depth.
                    removeDynamicEntriesInXML(innerEle.getChildNodes(), moduleElement);
                }
            }
        }
    }

    //convert the Dom Document into xml file at the given path
    private void convertDocument2XML(Document doc, String xml_file) throws Exception {
        Source source = new DOMSource(doc);
        Result result = new StreamResult(xml_file);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The output is XML in UTF-8 with indentation turned on.
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);
    }
    
    private void deleteThisFolder(File delFolder){
    	// A null or missing folder is ignored.
    	if(delFolder!=null && delFolder.exists()){
    		String[] list = delFolder.list();
    		// Subfolders are emptied depth-first; a failed file delete is not reported.
    		for (String temp : list) {
    			File delFile = new File(delFolder, temp);
    			if(delFile.isDirectory()){
    				deleteThisFolder(delFile);
    			}else{
    				delFile.delete();
    			}
            }
    		// The folder is removed only if nothing is left in it, so a file that could not be
    		// deleted keeps it and its parents in place.
    		if(delFolder.list().length == 0){
    			delFolder.delete();
    		}
    	}
    }
}
