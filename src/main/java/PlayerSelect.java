/*
 * Shows a modal dialog listing the files in Media/Players so the player can pick one. The file
 * names are sorted, then each name's first character is parsed as a numeric type, and the rest of
 * the name, minus its last four characters, becomes the visible entry. Pressing OK loads the
 * chosen file as the "PlayerHead" image, puts it on the current Mario if there is one, and sets
 * the MVBOffMario switch indexed by that type.
 */
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class PlayerSelect extends Dialog {
	
	String[] playerList;
	int[] playerTypes;
	
	Choice playerC = new Choice();
	Button okB = new Button("OK");
	
	public PlayerSelect(Frame parent) {
		super(parent, "Select Player", true);

        playerList = new File("Media/Players").list();
        // Sorting happens before both the type array and the Choice are filled, so a Choice index
        // maps straight back to its file name and type.
        sortPlayerList();
        playerTypes = new int[playerList.length];
        
        add("North",new Label("Select Yourself from the list"));
        for (int i = 0; i < playerList.length; i++) {
        	try {
        		// A first character that is not a digit leaves the type at 0. For example,
        		// "3Luigi.png" gives type 3 and the entry "Luigi".
        		playerTypes[i] = Integer.parseInt( playerList[i].substring(0, 1));
        	} catch(NumberFormatException e) {}
        	playerC.add(playerList[i].substring(1, playerList[i].length()-4));
        }
        add("Center", playerC);
        
        Panel panel = new Panel();
        panel.add(okB);
        add("South",panel);
        okB.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent ae) {
        			// With no players listed nothing is selected, and OK only closes the dialog.
        			if (playerC.getSelectedIndex() < 0) {
        				setVisible(false);
        				return;
        			}
        			System.out.println(playerList[playerC.getSelectedIndex()]);
        			GMedia.loadImage("PlayerHead", "Media/Players/" + playerList[playerC.getSelectedIndex()]);
        			if (MVBOffMario.mario != null)
        				MVBOffMario.mario.headImg = GMedia.getImage("PlayerHead");
        			MVBOffMario.switches[ playerTypes[playerC.getSelectedIndex()] ] = true;
        			setVisible(false);
               	}
        });
        pack();
        Dimension d = getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the packed dialog on the screen, using the size that pack() computed.
        setLocation((screenSize.width - d.width) / 2, (screenSize.height - d.height) / 2);
	}

	/**
	 * Selection sort that compares the names from their second character on, so the type digit
	 * does not affect order. For example, "2Ann" sorts before "1Bob".
	 */
	private void sortPlayerList() {
		for (int i = 0; i < playerList.length; i++) {
			int mIndex = i;
			for (int n = i + 1; n < playerList.length; n++)
				if (playerList[mIndex].substring(1).compareTo(playerList[n].substring(1)) > 0)
					mIndex = n;
			if (mIndex != i) {
				//swap
				String tmp = playerList[i];
				playerList[i] = playerList[mIndex];
				playerList[mIndex] = tmp;
			}
		}
	}
	
}
