package com.dalroRix.io;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Small window holding a 0 to 100 progress bar. It becomes visible as soon as it is constructed.
 */
public class ProgressBar extends JFrame implements Runnable{
    JProgressBar progressBar;

    public ProgressBar(String title){
              super(title);
              addWindowListener(new WindowAdapter(){
                  public void windowClosing(WindowEvent e){
                      progressBar.setVisible(false);
                  }
              });

              //Create a progress bar
              progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
              progressBar.setValue(0);
              progressBar.setStringPainted(true);

              //Set up the GUI
              JPanel panel = new JPanel();
              panel.setLayout(new BorderLayout());
              panel.add(progressBar, BorderLayout.NORTH);
              setContentPane(panel);

              //Display the window
              pack();
              panel.setRequestFocusEnabled(true);
              progressBar.setRequestFocusEnabled(true);
              setVisible(true);
    }

    /**
     * run does nothing, so a thread started on this ends at once. Progress comes only through
     * setValue.
     */
    public void run(){
  }

  /**
   * The bar's model keeps the value within 0 to 100, so 150 shows as 100.
   */
  public void setValue(int value) {
      this.progressBar.setValue(value);
      this.requestFocus();
  }

  public void close() {
      this.setVisible(false);
      // Releases the window, so the event thread can end once no other window is left. dispose
      // waits for the event thread, which may itself be waiting for the caller (an import joins
      // the FTP thread that closes its bar), so it is queued rather than called here.
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
              dispose();
          }
      });

  }

  /**
   * Demo: steps the bar from 1 to 100 every 200 ms (about 20 s), waits 2 s, then hides and
   * disposes of the window, so the program ends.
   */
  public static void main(String[] args) {
      ProgressBar demo = new ProgressBar("Progress demo");

      new Thread(demo).start();
      for (int i =1; i<=100; i++) {
          try {
              Thread.sleep(200);
          }
          catch (Exception e) {

              e.printStackTrace();
          }
          demo.setValue(i);
      }
      try {
          Thread.sleep(2000);
      }
      catch (Exception e) {

          e.printStackTrace();
      }
      demo.setVisible(false);
      demo.dispose();
  }
}
