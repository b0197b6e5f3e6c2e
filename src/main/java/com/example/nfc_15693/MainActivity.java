/*
 * Runs a single screen for working with an ISO 15693 style tag. Its buttons pass the NFC intent
 * saved by the activity to static calls on control_15693 and append each result to a running text
 * log. onResume saves the launching intent in m_intent only when its action is one of the three
 * NFC discovery actions, so every card action depends on that step having run first. The hex
 * helpers turn byte arrays into display text, and hex text back into bytes.
 */
package com.example.nfc_15693;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity {
	/**
	 * Running log that every handler appends to and then shows whole in resultView_MF1, so output
	 * builds up across clicks until the qingping handler resets it to empty.
	 */
	String strUI = "";
	TextView resultView_MF1;// 卡内容打印窗口
	// 按钮
	Button xunka, duqu, xieru, readmore, writemore, qingping, lock, getDSFID,
			writeDSFID, lockDSFID, getAFI, writeAFI, lockAFI;
	/**
	 * Set only by processIntent from onResume, and null until an NFC discovery intent has started
	 * the activity; most handlers check it before calling control_15693 and show a prompt instead.
	 */
	Intent m_intent;// intent句柄
	/**
	 * Text inputs read as plain strings: the block fields are parsed as decimal ints, and the data
	 * fields are sent as raw character bytes, not parsed as hex.
	 */
	EditText kuaihao, inputdata, start, blocknumber, writemoredata, DSFID, AFI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		xunka = (Button) findViewById(R.id.xunka);// 寻卡
		resultView_MF1 = (TextView) findViewById(R.id.resultView_MF1);// 卡内容
		qingping = (Button) findViewById(R.id.qingping);// 清屏
		kuaihao = (EditText) findViewById(R.id.kuaihao);
		duqu = (Button) findViewById(R.id.duqu);
		xieru = (Button) findViewById(R.id.xieru);
		inputdata = (EditText) findViewById(R.id.inputdata);
		readmore = (Button) findViewById(R.id.readmore);
		start = (EditText) findViewById(R.id.start);
		blocknumber = (EditText) findViewById(R.id.blocks);
		writemore = (Button) findViewById(R.id.writemore);
		writemoredata = (EditText) findViewById(R.id.writemoredata);
		lock = (Button) findViewById(R.id.lock);
		getDSFID = (Button) findViewById(R.id.DSFID);
		DSFID = (EditText) findViewById(R.id.DSFIDdata);
		writeDSFID = (Button) findViewById(R.id.writeDSFID);
		lockDSFID = (Button) findViewById(R.id.lockDSFID);
		getAFI = (Button) findViewById(R.id.AFI);
		AFI= (EditText) findViewById(R.id.AFIdata);
		writeAFI = (Button) findViewById(R.id.writeAFI);
		lockAFI = (Button) findViewById(R.id.lockAFI);
		
		// Button点击事件，清屏
		qingping.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				strUI = "";
				resultView_MF1.setText("");
			}
		});
		// 寻卡
		xunka.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (m_intent != null) {
					// A null result adds nothing to the log, but the log is still redrawn below.
					byte[] myByte = control_15693.getUID(m_intent);

					if (myByte != null) {
						String tempString = bytesToHexString(myByte);
						if (tempString.length() != 0) {

							strUI += "<UID> : " + tempString + "\n";
						} else {

							strUI += "ERROR" + "\n";
						}
					}
					resultView_MF1.setText(strUI);
				} else {
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}
		});

		lock.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (m_intent != null) {
					// 文本框中获取数据块号

					String address = kuaihao.getText().toString().trim();
					if (address != null && !address.equals("")) {
						// The string has been checked as non-empty, but Integer.valueOf still
						// parses it as decimal, so "10" means block 10, not 0x10.
						int add = Integer.valueOf(address);// 将文本框中的字符串转成整型
						if (control_15693.lockSingleBlock(m_intent, add)) {

							strUI += "lock add=" + address + " ok\n";
						} else {

							strUI += "lock add=" + address + " error\n";
						}
					} else {
						strUI += "address must be not null!!\n";
					}
					resultView_MF1.setText(strUI);
				} else {
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}
		});
		// 读数据
		duqu.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (m_intent != null) {
					// 文本框中获取要读取的数据块号

					String address = kuaihao.getText().toString().trim();
					if (address != null && !address.equals("")) {
						int add = Integer.valueOf(address);// 将文本框中的字符串转成整型

						byte[] bufread = control_15693.readSingleBlock(
								m_intent, add);
						if (bufread != null) {
							// The hex string is appended with no trailing newline, so the next log
							// entry continues on the same line.
							strUI += bytesToHexString(bufread);
						} else {
							strUI += "read error\n";
						}
					} else {
						strUI += "address must be not null!!\n";
					}
					resultView_MF1.setText(strUI);
				} else {

					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}

		});
		xieru.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (m_intent != null) {
					// 文本框中获取要写入的数据块号
					String address = kuaihao.getText().toString().trim();
					String dataE = inputdata.getText().toString().trim();

					// The text is encoded with the platform default charset, not parsed as hex, so
					// typing "AB" sends {0x41, 0x42}.
					byte[] myByte = dataE.getBytes();
					if (address != null && !address.equals("")) {
						int add = Integer.valueOf(address);// 将文本框中的字符串转成整型

						if (control_15693.writeSingleBlock(m_intent, add,
								myByte)) {
							strUI += "write sucess!";
						} else {
							strUI += "write error\n";
						}
					} else {
						strUI += "address must be not null!!\n";
					}
					resultView_MF1.setText(strUI);
				} else {
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}

		});

		readmore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Both start block and block count must be non-empty before either is parsed; the
				// same block fields serve readmore and writemore.
				String startadd = start.getText().toString().trim();
				String blocks = blocknumber.getText().toString().trim();
				if (startadd != null && !startadd.equals("") && blocks != null
						&& !blocks.equals("")) {
					int add1 = Integer.valueOf(startadd);// 将文本框中的字符串转成整型
					int number = Integer.valueOf(blocks);

					byte[] readbuf = control_15693.readMultipleBlocks(m_intent,
							add1, number);
					if (readbuf != null) {
						String t = bytesToHexString(readbuf);
						strUI += "Data read from more block  :\n" + t + "\n";
					} else {
						strUI += "Read ERROR\n";
					}
				} else {
					strUI += "address must be not null!!\n";
				}
				resultView_MF1.setText(strUI);
			}

		});

		writemore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String startadd = start.getText().toString().trim();
				String blocks = blocknumber.getText().toString().trim();
				String dataE = writemoredata.getText().toString().trim();
				// As with the single-block write, the characters themselves become the payload,
				// and the block count is passed alongside as a separate value.
				byte[] myByte = dataE.getBytes();
				if (startadd != null && !startadd.equals("") && blocks != null
						&& !blocks.equals("")) {
					int add1 = Integer.valueOf(startadd);// 将文本框中的字符串转成整型
					int number = Integer.valueOf(blocks);// 将文本框中的字符串转成整型

					if (control_15693.writeMultipleBlocks(m_intent, add1,
							number, myByte)) {
						strUI += "Write more block success \n";
					} else {
						strUI += "Writemore ERROR\n";
					}
				} else {
					strUI += "address must be not null!!\n";
				}
				resultView_MF1.setText(strUI);
			}
		});
		//获取DSFID
		getDSFID.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {
				if (m_intent != null) {


						// The DSFID is read from index 10 of the returned system-information
						// array; when the array has 10 or fewer bytes, nothing is logged.
						byte[] bufread = control_15693.getSystemInformation(m_intent);
						if (bufread != null) {
							if (bufread.length>10) {
							// Concatenating a byte prints it as signed decimal, so a stored 0xC0
							// shows as DSFID=-64.
							strUI += "DSFID="+bufread[10]+"\n";
							}
						} else {
							strUI += "getDSFID error\n";
						}
					
					resultView_MF1.setText(strUI);
				} else {

					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}

		});
		writeDSFID.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (m_intent != null) {
					String dataE = DSFID.getText().toString().trim();

					byte[] myByte = dataE.getBytes();


					// Only the first encoded character is sent, so typing "5" writes 0x35, not 5.
					if (myByte.length > 0 && control_15693.writeDSFID(m_intent,myByte[0])) {
						strUI += "DSFID write ok\n";
					} else {
						strUI += "DSFID write error\n";
					}
					resultView_MF1.setText(strUI);
				} else {
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}

		});
		lockDSFID.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (m_intent != null) {

					if (control_15693.lockDSFID(m_intent)) {
						strUI += "lock DSFID ok\n";
					} else {
						strUI += "lock DSFID error\n";
					}
					resultView_MF1.setText(strUI);
				} else {
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}

		});
		//获取AFI
		getAFI.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {
				if (m_intent != null) {


						// Reads the same system-information array as the DSFID button and takes
						// the AFI from index 11; when the array has 11 or fewer bytes, nothing is
						// logged.
						byte[] bufread = control_15693.getSystemInformation(m_intent);
						if (bufread != null) {
							if (bufread.length>11) {
							// Printed as a signed decimal byte, in the same way as the DSFID
							// value.
							strUI += "AFI="+bufread[11]+"\n";
							}
						} else {
							strUI += "getAFI error\n";
						}
					
					resultView_MF1.setText(strUI);
				} else {

					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}

		});
		writeAFI.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (m_intent != null) {
					String dataE = AFI.getText().toString().trim();

					byte[] myByte = dataE.getBytes();


					// As with DSFID, the value written is the character code of the first typed
					// character, not a parsed number.
					if (myByte.length > 0 && control_15693.writeAFI(m_intent,myByte[0])) {
						strUI += "AFI write ok\n";
					} else {
						strUI += "AFI write error\n";
					}
					resultView_MF1.setText(strUI);
				} else {
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}

		});
		lockAFI.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (m_intent != null) {


					if (control_15693.lockAFI(m_intent)) {
						strUI += "lock AFI ok\n";
					} else {
						strUI += "lock AFI error\n";
					}
					resultView_MF1.setText(strUI);
				} else {
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("onResume");
		// Each of the three NFC discovery actions is handled the same way; any other action, such
		// as a normal launcher start, leaves m_intent as it was.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			System.out.println("ACTION_NDEF_DISCOVERED");
			processIntent(getIntent());

		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent()
				.getAction())) {
			System.out.println("ACTION_TECH_DISCOVERED");
			processIntent(getIntent());

		} else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent()
				.getAction())) {
			System.out.println("ACTION_TAG_DISCOVERED");
			processIntent(getIntent());
		}
	}

	/**
	 * Builds "0x" followed by two lowercase hex digits per byte, for example {0x1A, (byte)0xF0}
	 * gives "0x1af0"; it returns null for a null or empty array.
	 */
	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("0x");
		if (src == null || src.length <= 0) {
			return null;
		}
		char[] buffer = new char[2];
		for (int i = 0; i < src.length; i++) {
			// The >>> acts on the sign-extended int, so the mask is needed: (byte)0xF0 is -16,
			// which becomes 0xFFFFFFF0, then shifts to 0x0FFFFFFF, and & 0x0F leaves 0xF.
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			System.out.println(buffer);
			stringBuilder.append(buffer);
		}
		return stringBuilder.toString();
	}

	/**
	 * Maps an uppercase hex digit to its value 0 to 15; any other character gives indexOf's -1,
	 * cast to byte.
	 */
	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Parses two characters per byte after uppercasing, for example "0a1B" becomes "0A1B", giving
	 * 0<<4|10 = 0x0A and 1<<4|11 = 0x1B; an odd final character is dropped because length / 2
	 * rounds down.
	 */
	public static byte[] stringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Only stores the intent; the tag is not touched until a button handler passes m_intent to
	 * control_15693.
	 */
	private void processIntent(Intent intent) {
		m_intent = intent;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

}
