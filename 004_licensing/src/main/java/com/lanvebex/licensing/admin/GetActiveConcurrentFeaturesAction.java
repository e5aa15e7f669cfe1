/*
 * Asks the server through the admin transport for the concurrent features in use and renders the
 * reply as indented text. executeCommand builds the request with the console's message factory,
 * wraps the reply in a Result and hands the Result's text to setSuccessString before returning the
 * Result. Result.toString lays out two tables, one row per feature and one row per feature item,
 * then prints each feature row followed by its own item rows.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IGetActiveConcurrentFeatures;
import com.lanvebex.licensing.data.ConcurrentFeatureAdminView;
import com.lanvebex.licensing.data.ConcurrentFeatureItemAdminView;

import java.io.IOException;
import java.util.Date;

public class GetActiveConcurrentFeaturesAction extends AdminOnlyScriptAction
{
	public GetActiveConcurrentFeaturesAction(AdminConsole master)
	{
		super(master);
	}

	public Object execute(Object[] obj)
	{
		// The incoming arguments are ignored, since this action takes no parameters.
		return executeAction(null);
	}

	protected Object executeCommand(Object[] obj)
		throws IOException
	{
		IGetActiveConcurrentFeatures request = master.getMessageFactory().createGetActiveConcurrentFeaturesMessage();

		Result result = new Result(master.getTransport().executeMessage(request));
		
		String s = result.toString();
		setSuccessString(s);
	
		return result;
	}
	
	
	public class Result
	{
		private IGetActiveConcurrentFeatures response;
		
		public Result(IGetActiveConcurrentFeatures resp)
		{
			response = resp;
		}
		
		public ConcurrentFeatureAdminView[] getFeatures()
		{
			return response.getFeatures();
		}
		
		public String toString()
		{
			StringBuilder ret = new StringBuilder();
			ConcurrentFeatureAdminView[] features = getFeatures();
			
			ret.append('\t').append(features.length).append(" concurrent features found").append(lineSeparator);
			
			FormattedStringTable masterTable = new FormattedStringTable();
			FormattedStringTable slaveTable = new FormattedStringTable();
			
			int masterRow = 0;
			int slaveRow = 0;
			
			// per feature: its row in masterTable and the range of its item rows in slaveTable
			int[][] highlightsRange = new int[features.length][];
			
			for (int i = 0; i < features.length; i++)
			{
				ConcurrentFeatureAdminView curFeature = features[i];
				
				int col = 0;
				
				masterTable.set(masterRow, col++, "Editor :");
				masterTable.set(masterRow, col++, curFeature.getEditorName());
				
				masterTable.set(masterRow, col++, "Feature :");
				masterTable.set(masterRow, col++, curFeature.getFeature());
				
				masterTable.set(masterRow, col++, "Total count :");
				masterTable.set(masterRow, col++, curFeature.getCount());
				
				// The item range comes from the table's row count before and after this feature's
				// items, so a feature with no items gets an empty range in which start equals end.
				int slaveStartRow = slaveTable.getRowCount();
				
				ConcurrentFeatureItemAdminView[] itemsView = curFeature.getItems();
				for (int j = 0; j < itemsView.length; j++)
				{			
					col = 0;				
					ConcurrentFeatureItemAdminView curItem = itemsView[j];
					

					slaveTable.set(slaveRow, col++, "LicenseId :");
					slaveTable.set(slaveRow, col++, curItem.getLicenseId().toProductId());
					
					slaveTable.set(slaveRow, col++, "Count :");
					slaveTable.set(slaveRow, col++, curItem.getCount());
					
					slaveTable.set(slaveRow, col++, "MaxReleaseNumber :");
					slaveTable.set(slaveRow, col++, curItem.getRdk());
	
					slaveTable.set(slaveRow, col++, "StartDate :");
					slaveTable.set(slaveRow, col++, new Date(curItem.getStartDate()));
					
					slaveTable.set(slaveRow, col++, "EndDate :");
					slaveTable.set(slaveRow, col++, new Date(curItem.getEndDate()));
					
					slaveTable.set(slaveRow, col++, "MaxReleaseDate :");
					slaveTable.set(slaveRow, col++, new Date(curItem.getMaxReleaseDate()));
					
					// The model type columns are added only when a model type is present, so item
					// rows can differ in length by two columns.
					if (curItem.getModelType() != null)
					{
						slaveTable.set(slaveRow, col++, "ModelType :");
						slaveTable.set(slaveRow, col++, curItem.getModelType());					
					}
					
					slaveRow++;
				}

				int slaveEndRow = slaveTable.getRowCount();
				
				// Stored as {feature row, first item row, end of item rows}; if the row count
				// grows by one per item, a first feature with two items gives {0, 0, 2} and a
				// second with three gives {1, 2, 5}.
				highlightsRange[i] = new int[] { masterRow, slaveStartRow, slaveEndRow };
				
				masterRow++;				
			}
			
			
			// Printing is interleaved: each feature's single row (cur[0] up to cur[0] + 1) at two
			// tabs, then its item rows at three tabs, so the items appear under their own feature.
			for (int i = 0; i < highlightsRange.length; i++)
			{
				int[] cur = highlightsRange[i];
				masterTable.appendTo(ret, "\t\t", cur[0], cur[0] + 1);
				slaveTable.appendTo(ret, "\t\t\t", cur[1], cur[2]);
			}
			
			return ret.toString();
		}
		

	} 
}
